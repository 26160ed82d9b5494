"""The app's downloader, run by Chaquopy for PythonDownloader: yt-dlp lists a video's formats,
reads its title and thumbnail, and downloads it with progress sent to a Java callback."""
import threading

import yt_dlp

_cancel = threading.Event()


class Cancelled(Exception):
    pass


def _info(url):
    with yt_dlp.YoutubeDL({"quiet": True, "no_warnings": True, "noplaylist": True}) as ydl:
        return ydl.extract_info(url, download=False)


def list_formats(url):
    """Rows of formatId, quality, height, filesize, hasAudio ("1"/"0"), width, content type and
    the yt-dlp format specifier, best first; formats without video are left out."""
    rows = []
    for f in reversed(_info(url).get("formats") or []):
        if f.get("vcodec") == "none" or not f.get("height"):
            continue
        has_audio = f.get("acodec") != "none"
        format_id = f["format_id"]
        rows.append([
            format_id,
            "%sp" % f["height"],
            str(f["height"]),
            str(f.get("filesize") or f.get("filesize_approx") or 0),
            "1" if has_audio else "0",
            str(f.get("width") or ""),
            "video/%s" % f.get("ext", "mp4"),
            format_id if has_audio else format_id + "+bestaudio/best",
        ])
    return rows


def download_to_file(url, output_path, callback, format_spec="best"):
    """Downloads url into exactly output_path, calling callback.call(percent, downloaded, total):
    -1 while preparing, then as bytes arrive, and 100 at the end."""
    _cancel.clear()

    def hook(d):
        if _cancel.is_set():
            raise Cancelled("Download cancelled")
        if d["status"] == "downloading":
            total = d.get("total_bytes") or d.get("total_bytes_estimate") or 0
            done = d.get("downloaded_bytes") or 0
            callback.call(int(done * 100 / total) if total else 0, done, total)
        elif d["status"] == "finished":
            total = d.get("total_bytes") or d.get("downloaded_bytes") or 0
            callback.call(100, total, total)

    callback.call(-1, 0, 0)
    options = {
        "quiet": True,
        "no_warnings": True,
        "noprogress": True,
        "noplaylist": True,
        "format": format_spec,
        "outtmpl": output_path.replace("%", "%%"),
        "overwrites": True,
        "merge_output_format": "mp4",
        "progress_hooks": [hook],
    }
    with yt_dlp.YoutubeDL(options) as ydl:
        if ydl.download([url]) != 0:
            raise RuntimeError("yt-dlp could not download " + url)
    return output_path


def download(url, output_path, callback, format_spec="best"):
    return download_to_file(url, output_path, callback, format_spec)


def get_video_title(url):
    return _info(url).get("title") or "video"


def get_video_thumbnail(url):
    return _info(url).get("thumbnail")


def cancel_download():
    _cancel.set()
