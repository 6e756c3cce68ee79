"""Media extraction for Extractor.kt: yt-dlp's extraction of a page, flattened to the JSON that
Extractor.parse reads."""
import json

import yt_dlp


def _present(d):
    """Leaves a key out when yt-dlp has no value for it, so that Extractor.parse sees it missing."""
    return {k: v for k, v in d.items() if v is not None}


def _format(f, info):
    vcodec = f.get("vcodec")
    acodec = f.get("acodec")
    return _present({
        "format_id": f.get("format_id"),
        "ext": f.get("ext"),
        "vcodec": vcodec,
        "acodec": acodec,
        "height": f.get("height"),
        "width": f.get("width"),
        "fps": f.get("fps"),
        "abr": f.get("abr"),
        "tbr": f.get("tbr"),
        "filesize": f.get("filesize") or f.get("filesize_approx"),
        "url": f.get("url"),
        "protocol": f.get("protocol"),
        "format_note": f.get("format_note"),
        # yt-dlp writes "none" for a track that a format lacks; an unknown codec counts as present.
        "has_video": vcodec != "none",
        "has_audio": acodec != "none",
        "http_headers": f.get("http_headers") or info.get("http_headers") or {},
    })


def extract(url, cookie_header=""):
    opts = {"quiet": True, "no_warnings": True, "skip_download": True, "noplaylist": True}
    if cookie_header:
        opts["http_headers"] = {"Cookie": cookie_header}
    try:
        with yt_dlp.YoutubeDL(opts) as ydl:
            info = ydl.sanitize_info(ydl.extract_info(url, download=False))
        # A search ("ytsearch1:...") or a playlist page answers with entries: the first is taken.
        while info.get("entries"):
            info = info["entries"][0]
        formats = info.get("formats") or ([info] if info.get("url") else [])
        return json.dumps(_present({
            "title": info.get("title") or "download",
            "thumbnail": info.get("thumbnail"),
            "duration": int(info["duration"]) if info.get("duration") else None,
            "uploader": info.get("uploader"),
            "formats": [_format(f, info) for f in formats],
        }))
    except Exception as e:  # yt-dlp reports every failure as an exception
        return json.dumps({"error": str(e)})
