/*
 * Lets the user paste or type a TikTok link, fetches its formats and title through
 * PythonDownloader, offers a quality dialog, and then hands the URL, format and title to
 * DownloadService to download in the background. Progress comes back through
 * DownloadService.progress, is copied into the activity-scoped DownloadViewModel, and that view
 * model's LiveData drives the progress bar, status text and the open-video actions. The view model
 * also keeps the typed URL, so it survives view recreation and onResume. A banner card is filled
 * from loadBanner and opens its target on tap while reporting a click. Permissions are requested
 * when the view is created and again before a download starts; the pending fields carry the
 * request across the foreground-service permission callback.
 */
package ru.solredex.tiktokdownloader.ui.download

import android.Manifest
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.solredex.tiktokdownloader.MainActivity
import ru.solredex.tiktokdownloader.R
import ru.solredex.tiktokdownloader.databinding.FragmentDownloadBinding
import ru.solredex.tiktokdownloader.downloader.PythonDownloader
import ru.solredex.tiktokdownloader.service.DownloadService
import ru.solredex.tiktokdownloader.utils.loadBanner
import ru.solredex.tiktokdownloader.utils.trackAdEvent

/**
 * The view model is scoped to the hosting activity. The host is also checked for MainActivity to
 * pick up a link that the activity received.
 */
class DownloadFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window, which is why showWarning and showError check _binding first.
     */
    private var _binding: FragmentDownloadBinding? = null
    private val binding get() = _binding!!

    // Shared with the hosting activity
    private val viewModel: DownloadViewModel by viewModels(ownerProducer = { requireActivity() })
    /**
     * Created anew in each onViewCreated; any use before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var downloader: PythonDownloader

    /**
     * pendingUrl, pendingFormat and pendingTitle carry the request across the permission round
     * trip, because the permission callback gets no arguments. pendingUrl and pendingFormat must be
     * set before startDownloadWithService is called, which sets pendingTitle. "best" is used
     * whenever no specific format was picked.
     */
    private var pendingUrl: String = ""
    private var pendingFormat: String = ""
    private var pendingTitle: String? = null

    /**
     * Ad views are assigned from the binding in initAds, which must run before setupUI attaches
     * click listeners to adButton and adImage.
     */
    private lateinit var adCard: CardView
    internal lateinit var adImage: ImageView
    private lateinit var adTitle: TextView
    private lateinit var adDescription: TextView
    private lateinit var adButton: Button
    private lateinit var adContainer: LinearLayout

    /**
     * Stays empty until a banner arrives; openAdUrl does nothing while it is empty.
     */
    private var adTargetUrl: String = ""

    companion object {
        fun newInstance() = DownloadFragment()
    }

    /**
     * Denial only shows a toast. startDownloadWithService does not wait for this result, so
     * downloads go ahead either way.
     */
    private val requestNotificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) {
            Toast.makeText(requireContext(), "Уведомления нужны для отображения прогресса загрузки", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * A grant here resumes the download with the title kept in pendingTitle.
     */
    private val requestForegroundPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Resumes with pendingUrl and pendingFormat, which were set before the request was
            // launched.
            startDownloadAfterPermission(pendingTitle)
        } else {
            Toast.makeText(requireContext(), "Для фоновой загрузки нужно разрешение", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Like every launcher here, it is registered as a property initializer, so registration
     * happens while the fragment is being created, as registerForActivityResult requires.
     */
    private val requestVideoPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) Toast.makeText(requireContext(), "Разрешение нужно для сохранения видео", Toast.LENGTH_LONG).show()
    }

    private val requestStoragePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) Toast.makeText(requireContext(), "Разрешение нужно для сохранения видео", Toast.LENGTH_LONG).show()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        _binding = FragmentDownloadBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Order matters: the downloader must exist before any click, and initAds must precede
     * loadAdFromServer (which dims adCard) and setupUI (which attaches ad listeners).
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        downloader = PythonDownloader(requireContext())

        initAds()
        loadAdFromServer()

        setupUI()
        checkPermissions()
        observeDownloadProgress()
        observeViewModel()

        // A max of 100 matches the 0..100 range that the progress updaters clamp to.
        binding.progressBar.max = 100
        binding.progressBar.progress = 0

        // Runs after setupUI has attached the watcher; restoreSavedUrl detaches it while it
        // writes.
        restoreSavedUrl()

        // A host that is not MainActivity, or a null pendingUrl, leaves the field as restored.
        // Otherwise setUrl overrides the saved URL, and the watcher saves the new one.
        val mainActivity = requireActivity() as? MainActivity
        mainActivity?.pendingUrl?.let { url ->
            setUrl(url)
        }
    }

    /**
     * setText fires urlTextWatcher, so the inserted link is also saved to the view model. It needs
     * a live view binding.
     */
    fun setUrl(url: String) {
        binding.etUrl.setText(url)
        Toast.makeText(requireContext(), "Ссылка вставлена. Нажмите 'Скачать'", Toast.LENGTH_SHORT).show()
    }

    /**
     * Every edit saves the trimmed text, and a null Editable saves an empty string. For example, "
     * link  " is stored as "link".
     */
    private val urlTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            viewModel.saveUrl(s?.toString()?.trim() ?: "")
        }
    }

    /**
     * The watcher is removed around setText so that restoring does not write the same value back
     * into the view model. An empty saved URL leaves the field untouched. This is called from both
     * onViewCreated and onResume.
     */
    private fun restoreSavedUrl() {
        val savedUrl = viewModel.currentSavedUrl()
        if (savedUrl.isNotEmpty()) {
            binding.etUrl.removeTextChangedListener(urlTextWatcher)
            binding.etUrl.setText(savedUrl)
            binding.etUrl.addTextChangedListener(urlTextWatcher)
        }
    }

    private fun observeViewModel() {
        // A percent of 0 is ignored, so a reset view model does not blank the bar. The status
        // shown is whatever progressStatus holds when the percent changes.
        viewModel.progressPercent.observe(viewLifecycleOwner) { percent ->
            if (percent > 0) {
                val status = viewModel.progressStatus.value ?: ""
                updateProgressBar(percent, status)
            }
        }
        viewModel.isDownloading.observe(viewLifecycleOwner) { isDownloading ->
            if (isDownloading) {
                showLoading(false)
            }
        }
        // Completion UI appears only for a non-empty path whose file still exists; a deleted file
        // leaves the screen as it is.
        viewModel.videoPath.observe(viewLifecycleOwner) { path ->
            if (!path.isNullOrEmpty()) {
                val file = File(path)
                if (file.exists()) {
                    showDownloadComplete(file)
                }
            }
        }
    }

    /**
     * Re-applies stored progress when the fragment resumes. Values 1..99 show a running bar, for
     * example 45 gives a bar at 45 and "45%". Exactly 100 shows the finished state. 0 or any other
     * value changes nothing. The text colour of tvStatus is not set here.
     */
    private fun restoreProgressBar() {
        val percent = viewModel.progressPercent.value ?: 0
        val status = viewModel.progressStatus.value ?: ""

        when {
            percent in 1..99 -> {
                binding.layoutProgress.visibility = View.VISIBLE
                binding.progressBar.isIndeterminate = false
                binding.progressBar.visibility = View.VISIBLE
                binding.progressBar.progress = percent
                binding.tvProgress.text = "$percent%"
                binding.tvProgress.visibility = View.VISIBLE
                binding.tvStatus.text = status
                binding.tvStatus.visibility = View.VISIBLE
            }
            percent == 100 -> {
                binding.layoutProgress.visibility = View.VISIBLE
                binding.progressBar.isIndeterminate = false
                binding.progressBar.visibility = View.VISIBLE
                binding.progressBar.progress = 100
                binding.tvProgress.text = "100%"
                binding.tvProgress.visibility = View.VISIBLE
                binding.tvStatus.text = "✅ Видео успешно загружено"
                binding.tvStatus.visibility = View.VISIBLE
                binding.layoutVideoActions.visibility = View.VISIBLE

                // File name and size are shown only when the stored path still points to an
                // existing file.
                val path = viewModel.videoPath.value
                if (path != null) {
                    val file = File(path)
                    if (file.exists()) {
                        val sizeStr = PythonDownloader.formatFileSize(file.length())
                        binding.tvFileInfo.text = "Файл: ${file.name}\nРазмер: $sizeStr"
                        binding.tvFileInfo.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Observed with viewLifecycleOwner, so updates stop at onDestroyView. Each update is stored in
     * the view model first, then handled by priority: an error wins over a filePath, and a
     * filePath wins over plain progress. An update with percent 0 and an empty status is only
     * stored.
     */
    private fun observeDownloadProgress() {
        DownloadService.progress.observe(viewLifecycleOwner) { progress ->
            progress?.let {
                viewModel.updateProgress(it.percent, it.status)
                when {
                    it.error != null -> {
                        viewModel.setError(it.error)
                        showError("Ошибка: ${it.error}")
                        // Shown once: a recreated view must not get the old error again.
                        DownloadService.clearProgress()
                    }
                    it.filePath != null -> {
                        // The completion screen is drawn by the videoPath observer in
                        // observeViewModel, not here.
                        viewModel.setDownloadComplete(it.filePath)
                    }
                    it.percent > 0 || it.status.isNotEmpty() -> {
                        updateProgressUI(it.percent, it.status)
                    }
                }
            }
        }
    }

    /**
     * Clamps to 0..100, so 130 shows as 100% and -5 as 0%. It switches the bar out of the
     * indeterminate spinner that startDownloadAfterPermission set.
     */
    private fun updateProgressUI(percent: Int, status: String) {
        val safePercent = when {
            percent < 0 -> 0
            percent > 100 -> 100
            else -> percent
        }
        binding.layoutProgress.visibility = View.VISIBLE
        binding.progressBar.isIndeterminate = false
        binding.progressBar.visibility = View.VISIBLE
        binding.progressBar.progress = safePercent
        binding.tvProgress.text = "$safePercent%"
        binding.tvProgress.visibility = View.VISIBLE
        binding.tvStatus.text = status
        binding.tvStatus.visibility = View.VISIBLE
        binding.progressBar.postInvalidate()
    }

    /**
     * Requires initAds to have run, because it touches adButton and adImage.
     */
    private fun setupUI() {
        binding.btnPaste.setOnClickListener { pasteFromClipboard() }
        binding.btnDownload.setOnClickListener { startDownloadProcess() }
        binding.btnOpenVideo.setOnClickListener { openVideo() }
        binding.btnOpenInOther.setOnClickListener { openVideoInOtherApp() }
        binding.etUrl.addTextChangedListener(urlTextWatcher)
        // Result actions and file info stay hidden until a download completes.
        binding.layoutVideoActions.visibility = View.GONE
        binding.tvFileInfo.visibility = View.GONE

        adButton.setOnClickListener {
            openAdUrl()
        }

        adImage.setOnClickListener {
            openAdUrl()
        }
    }

    /**
     * Uses only the first clip item; an item without text clears the field. A missing clipboard or
     * empty clip does nothing and shows no toast. setText fires the watcher, so the pasted text is
     * saved.
     */
    private fun pasteFromClipboard() {
        val clipboard = ContextCompat.getSystemService(requireContext(), ClipboardManager::class.java)
        clipboard?.primaryClip?.let {
            if (it.itemCount > 0) {
                val text = it.getItemAt(0).text
                binding.etUrl.setText(text?.toString() ?: "")
                Toast.makeText(requireContext(), "Ссылка вставлена", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ========== РЕКЛАМА ==========

    private fun initAds() {
        // The card starts hidden and is shown only once a banner with an image has been handled.
        adCard = binding.adCard
        adImage = binding.adImage
        adTitle = binding.adTitle
        adDescription = binding.adDescription
        adButton = binding.adButton
        adContainer = binding.adContainer
        adCard.visibility = View.GONE
    }

    /**
     * Runs in the fragment's lifecycleScope, not the view's, unlike the download coroutines. The
     * card is dimmed to half opacity while the banner loads. A null banner hides it.
     */
    private fun loadAdFromServer() {
        lifecycleScope.launch {
            showAdLoadingProgress()

            loadBanner(requireContext(), "examplesite") { banner ->
                if (banner != null) {
                    adTitle.text = banner.title
                    adDescription.text = banner.description
                    adTargetUrl = banner.targetUrl
                    loadAdImageAndShow(banner.imageUrl, banner.bannerId)
                } else {
                    hideAdCompletely()
                }
            }
        }
    }

    /**
     * An empty image URL hides the card even when a title and description arrived.
     */
    private fun loadAdImageAndShow(imageUrl: String, bannerId: Int) {
        if (imageUrl.isEmpty()) {
            hideAdCompletely()
            return
        }

        // LoadAdImageAction loads the image on IO and stores bannerId for the click report.
        lifecycleScope.launch(Dispatchers.IO, block = LoadAdImageAction(imageUrl, this, bannerId))
    }

    private fun showAdLoadingProgress() {
        adCard.alpha = 0.5f
    }

    /**
     * Internal so that other code in the module, given this fragment, can restore full opacity or
     * show or hide the card.
     */
    internal fun hideAdLoadingProgress() {
        adCard.alpha = 1f
    }

    internal fun showAdCompletely() {
        adCard.visibility = View.VISIBLE
        adCard.alpha = 1f
    }

    internal fun hideAdCompletely() {
        adCard.visibility = View.GONE
    }

    /**
     * Works only with a target URL and a visible card. The click report reads the banner id from
     * the "ads" preferences, using 1 when none is stored, and runs in its own coroutine, so the
     * browser opens without waiting for it.
     */
    private fun openAdUrl() {
        if (adTargetUrl.isEmpty()) return
        if (adCard.visibility != View.VISIBLE) return

        lifecycleScope.launch {
            val prefs = requireContext().getSharedPreferences("ads", Context.MODE_PRIVATE)
            val bannerId = prefs.getInt("last_banner_id", 1)
            trackAdEvent(requireContext(), bannerId, "click")
        }

        try {
            // Any failure, such as no app handling the URI, is logged and shown as a toast instead
            // of propagating.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(adTargetUrl)))
        } catch (e: Exception) {
            Log.e("DownloadFragment", "Error opening URL: ${e.message}")
            Toast.makeText(requireContext(), "Ошибка открытия ссылки", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns quietly once the fragment is detached or its view is gone. The warning colour stays
     * on tvStatus until showError or showDownloadComplete sets another, and the progress area is
     * left as it is.
     */
    private fun showWarning(message: String) {
        if (!isAdded || _binding == null) return
        binding.tvStatus.text = message
        binding.tvStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.warning))
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }

    /**
     * Besides the message, it re-enables the buttons through showLoading(false) and then hides the
     * bar and percent text.
     */
    private fun showError(message: String) {
        if (!isAdded || _binding == null) return
        binding.tvStatus.text = message
        binding.tvStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.error))
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
        showLoading(false)
        binding.progressBar.visibility = View.GONE
        binding.tvProgress.visibility = View.GONE
    }

    // ========== ЗАГРУЗКА ==========

    private fun isTikTokUrl(url: String): Boolean {
        val patterns = listOf(
            Regex("tiktok\\.com/@[\\w.-]+/video/\\d+"),
            Regex("vm\\.tiktok\\.com/[\\w]+"),
            Regex("tiktok\\.com/t/[\\w]+"),
            Regex("m\\.tiktok\\.com/v/\\d+\\.html"),
            Regex("tiktok\\.com/@[\\w.-]+/live"),
            Regex("tiktok\\.com/@[\\w.-]+/photo/\\d+")
        )
        return patterns.any { it.containsMatchIn(url.lowercase()) } ||
                url.lowercase().contains("tiktok.com")
    }

    /**
     * Stops early while a download runs, on an empty field, or on a non-TikTok link. Otherwise it
     * saves the URL, shows the spinner and fetches formats in a view-scoped coroutine. A
     * CancellationException is rethrown so that destroying the view is not treated as a failure.
     * An empty list or a failed lookup falls back to "best", and a failed title lookup still
     * starts with a null title.
     */
    private fun startDownloadProcess() {
        if (viewModel.isDownloading.value == true) {
            Toast.makeText(requireContext(), "Загрузка уже выполняется", Toast.LENGTH_SHORT).show()
            return
        }

        val url = binding.etUrl.text.toString().trim()
        if (url.isEmpty()) {
            showError("Введите ссылку на видео")
            return
        }

        if (!isTikTokUrl(url)) {
            showError("❌ Поддерживаются только ссылки TikTok!\n\nПримеры:\n• https://www.tiktok.com/@user/video/123\n• https://vm.tiktok.com/xxxxx")
            return
        }

        viewModel.saveUrl(url)
        resetUIForDownload()
        showLoading(true)
        binding.tvStatus.text = "Получение доступных форматов..."

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val formats = downloader.getVideoFormats(url)
                if (formats.isNotEmpty()) {
                    showFormatSelectionDialog(url, formats)
                } else {
                    showWarning("Нет доступных форматов для выбора. Будет скачано в лучшем качестве.")
                    // pendingUrl and pendingFormat must be set before startDownloadWithService,
                    // because the permission callback reads them.
                    pendingUrl = url
                    pendingFormat = "best"
                    binding.tvStatus.text = "Получение названия видео..."
                    try {
                        val title = downloader.getVideoTitle(url)
                        startDownloadWithService(title)
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        startDownloadWithService(null)
                    }
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                showWarning("Не удалось получить список форматов. Будет скачано в лучшем качестве.\nОшибка: ${e.message}")
                pendingUrl = url
                pendingFormat = "best"
                binding.tvStatus.text = "Получение названия видео..."
                try {
                    val title = downloader.getVideoTitle(url)
                    startDownloadWithService(title)
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    startDownloadWithService(null)
                }
            }
        }
    }

    /**
     * Clears only the result rows and the bar value; the visibility of the progress area is left
     * to the caller.
     */
    private fun resetUIForDownload() {
        binding.layoutVideoActions.visibility = View.GONE
        binding.tvFileInfo.visibility = View.GONE
        binding.progressBar.progress = 0
        binding.tvProgress.text = "0%"
    }

    /**
     * An empty list falls back to best quality, the same as the caller's empty branch.
     */
    private fun showFormatSelectionDialog(url: String, formats: List<PythonDownloader.VideoFormat>) {
        if (formats.isEmpty()) {
            showWarning("Нет доступных форматов для выбора. Скачиваем в лучшем качестве...")
            pendingUrl = url
            pendingFormat = "best"
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val title = downloader.getVideoTitle(url)
                    startDownloadWithService(title)
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    startDownloadWithService(null)
                }
            }
            return
        }

        // filesize is parsed as bytes and integer-divided by 1,048,576. "5242880" gives " • ~5
        // MB", "500000" rounds down to 0 and shows no size, and "0" or non-numeric text also shows
        // none.
        val displayOptions = formats.map { format ->
            val sizeInfo = if (format.filesize.isNotEmpty() && format.filesize != "0") {
                try {
                    val sizeBytes = format.filesize.toLong()
                    val sizeMb = sizeBytes / (1024 * 1024)
                    if (sizeMb > 0) " • ~${sizeMb} MB" else ""
                } catch (e: NumberFormatException) { "" }
            } else ""
            "${format.qualityDesc}$sizeInfo"
        }.toTypedArray()

        // Options keep the order of formats, so the index from setItems picks from formats
        // directly. Choosing an item or the neutral button closes the dialog without triggering
        // the cancel listener, so the loading state remains until the download starts.
        AlertDialog.Builder(requireContext())
            .setTitle("Выберите качество видео")
            .setItems(displayOptions) { _, which ->
                val selectedFormat = formats[which]
                pendingUrl = url
                pendingFormat = selectedFormat.formatSpecifier
                binding.tvStatus.text = "Получение названия видео..."
                // The title is fetched only after a choice; failures other than cancellation start
                // the download without a title.
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val title = downloader.getVideoTitle(url)
                        startDownloadWithService(title)
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        startDownloadWithService(null)
                    }
                }
            }
            .setNeutralButton("Лучшее качество") { _, _ ->
                pendingUrl = url
                pendingFormat = "best"
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val title = downloader.getVideoTitle(url)
                        startDownloadWithService(title)
                    } catch (e: CancellationException) { throw e } catch (e: Exception) {
                        startDownloadWithService(null)
                    }
                }
            }
            // Cancel, Back and a tap outside the dialog all end in the cancel listener.
            .setNegativeButton("Отмена") { dialog, _ -> dialog.cancel() }
            .setOnCancelListener {
                showLoading(false)
                resetUIForDownload()
            }
            .show()
    }

    /**
     * Stores the title for the foreground-permission callback. The notification request does not
     * block: on API 33 a missing notification grant still lets the download start. Only a missing
     * FOREGROUND_SERVICE_DATA_SYNC grant on API 34+ returns here and defers to
     * requestForegroundPermissionLauncher.
     */
    internal fun startDownloadWithService(videoTitle: String? = null) {
        pendingTitle = videoTitle
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)
                != PackageManager.PERMISSION_GRANTED) {
                requestForegroundPermissionLauncher.launch(Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)
                return
            }
        }
        startDownloadAfterPermission(videoTitle)
    }

    /**
     * Marks the download running, resets the view model and clears the service's last progress
     * before starting. Without the clear, an old error or filePath could be replayed to the
     * observer. The bar stays indeterminate until the first percent arrives.
     */
    private fun startDownloadAfterPermission(videoTitle: String? = null) {
        viewModel.setDownloading(true)
        viewModel.reset()
        showLoading(false)
        DownloadService.clearProgress()
        DownloadService.startDownload(requireContext(), pendingUrl, pendingFormat, videoTitle)
        binding.tvStatus.text = "Загрузка видео в фоне..."
        binding.progressBar.isIndeterminate = true
        binding.progressBar.visibility = View.VISIBLE
        binding.tvProgress.visibility = View.VISIBLE
        binding.tvProgress.text = "0%"
        binding.layoutProgress.visibility = View.VISIBLE
        Toast.makeText(requireContext(), "Загрузка началась в фоне", Toast.LENGTH_SHORT).show()
    }

    /**
     * Driven by the progressPercent observer and clamped the same way as updateProgressUI, for
     * example 250 shows as 100%.
     */
    private fun updateProgressBar(percent: Int, status: String) {
        val safePercent = when {
            percent < 0 -> 0
            percent > 100 -> 100
            else -> percent
        }
        binding.layoutProgress.visibility = View.VISIBLE
        binding.progressBar.isIndeterminate = false
        binding.progressBar.visibility = View.VISIBLE
        binding.progressBar.progress = safePercent
        binding.tvProgress.text = "$safePercent%"
        binding.tvProgress.visibility = View.VISIBLE
        binding.tvStatus.text = status
        binding.tvStatus.visibility = View.VISIBLE
        binding.progressBar.postInvalidate()
    }

    /**
     * Driven by the videoPath observer. LiveData hands its current value to a new observer, so a
     * recreated view redraws this state and shows the toast again.
     */
    private fun showDownloadComplete(file: File) {
        binding.layoutProgress.visibility = View.VISIBLE
        binding.progressBar.isIndeterminate = false
        binding.progressBar.visibility = View.VISIBLE
        binding.progressBar.progress = 100
        binding.tvProgress.text = "100%"
        binding.tvProgress.visibility = View.VISIBLE
        binding.tvStatus.text = "✅ Видео успешно загружено"
        binding.tvStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.success))
        val sizeStr = PythonDownloader.formatFileSize(file.length())
        binding.tvFileInfo.text = "Файл: ${file.name}\nРазмер: $sizeStr"
        binding.tvFileInfo.visibility = View.VISIBLE
        binding.layoutVideoActions.visibility = View.VISIBLE
        binding.btnDownload.isEnabled = true
        binding.btnPaste.isEnabled = true
        Toast.makeText(requireContext(), "Видео сохранено в папку tiktokdownloader", Toast.LENGTH_LONG).show()
    }

    /**
     * The authority must match a FileProvider declared as "<package>.fileprovider". A file outside
     * its configured paths makes getUriForFile throw, which ends in the toast. A null path does
     * nothing.
     */
    private fun openVideo() {
        viewModel.videoPath.value?.let { path ->
            val file = File(path)
            if (file.exists()) {
                try {
                    val uri = FileProvider.getUriForFile(
                        requireContext(),
                        "${requireContext().packageName}.fileprovider",
                        file
                    )
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "video/mp4")
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    }
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), "Ошибка открытия: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(requireContext(), "Файл не найден", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openVideoInOtherApp() {
        viewModel.videoPath.value?.let { path ->
            val file = File(path)
            if (file.exists()) {
                try {
                    val uri = FileProvider.getUriForFile(
                        requireContext(),
                        "${requireContext().packageName}.fileprovider",
                        file
                    )
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "video/*")
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    }
                    startActivity(Intent.createChooser(intent, "Открыть видео"))
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), "Нет приложений для открытия", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * On API 33+ it asks for notifications and then READ_MEDIA_VIDEO; below that it asks for
     * WRITE_EXTERNAL_STORAGE. Denials only show a toast, and nothing here blocks downloading.
     */
    private fun checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_MEDIA_VIDEO)
                != PackageManager.PERMISSION_GRANTED) {
                requestVideoPermissionLauncher.launch(Manifest.permission.READ_MEDIA_VIDEO)
            }
        } else {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * true shows an indeterminate spinner at "0%" and disables Download and Paste. false turns the
     * spinner off and re-enables them. Neither branch hides the progress area.
     */
    private fun showLoading(show: Boolean) {
        if (show) {
            binding.layoutProgress.visibility = View.VISIBLE
            binding.progressBar.isIndeterminate = true
            binding.progressBar.visibility = View.VISIBLE
            binding.tvStatus.visibility = View.VISIBLE
            binding.tvProgress.visibility = View.VISIBLE
            binding.tvProgress.text = "0%"
        } else {
            binding.progressBar.isIndeterminate = false
            binding.progressBar.visibility = View.VISIBLE
            binding.tvProgress.visibility = View.VISIBLE
            binding.tvStatus.visibility = View.VISIBLE
            binding.layoutProgress.visibility = View.VISIBLE
        }
        binding.btnDownload.isEnabled = !show
        binding.btnPaste.isEnabled = !show
    }

    /**
     * Brings the bar and URL field back in line with the view model, which may have changed while
     * the fragment was paused.
     */
    override fun onResume() {
        super.onResume()
        restoreProgressBar()
        restoreSavedUrl()
    }

    /**
     * The watcher is removed while the binding still exists. After _binding is cleared, any
     * binding access throws until the next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding.etUrl.removeTextChangedListener(urlTextWatcher)
        _binding = null
    }
}
