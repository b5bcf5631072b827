#!/usr/bin/env python3
"""soltemex OCR worker (stand-in) — the resident process OcrHost starts.

Stand-in: the real worker runs the PP-OCR detection/recognition models (det.onnx, rec.onnx,
downloaded from the maker's server) on an ONNX runtime; neither can be had here, so this one
hands recognition to Debian's tesseract (`tesseract-ocr` with `tesseract-ocr-kor`, kor+eng) and
does not read the model files. Python 3 standard library only.

Started as `<python> soltemex_ocr.py --models <dir>`. The first stdout line is a JSON object with
"ready"; then each stdin line {"id", "path"} gets one stdout line
{"id", "ok": true, "rows": [{"text", "conf"}], "width", "height", "ms", "dropped"} or
{"id", "ok": false, "error"}. Cells of one row are joined with " | "; fragments below
DROP_SCORE are left out and counted in "dropped".
"""
import argparse
import json
import shutil
import subprocess
import sys
import time

LANGS = "kor+eng"
# PP-OCR's drop score: a recognised fragment below it is left out.
DROP_SCORE = 0.5
# A horizontal gap wider than this many line heights starts a new cell.
CELL_GAP = 2.0


def words(tsv):
    """(width, height, words) from tesseract's TSV; a word is (key, left, top, w, h, conf, text)."""
    width = height = 0
    out = []
    for line in tsv.splitlines()[1:]:
        f = line.split("\t")
        if len(f) < 12:
            continue
        level, left, top, w, h = int(f[0]), int(f[6]), int(f[7]), int(f[8]), int(f[9])
        if level == 1:
            width, height = w, h
        elif level == 5 and f[11].strip():
            out.append(((f[2], f[3], f[4]), left, top, w, h, float(f[10]) / 100.0, f[11].strip()))
    return width, height, out


def fragments(ws):
    """Runs of words on one tesseract line without a wide gap: [left, top, right, bottom, conf, text]."""
    frags = []
    for key, left, top, w, h, conf, text in ws:
        last = frags[-1] if frags else None
        if last and last[6] == key and left - last[2] <= CELL_GAP * max(h, last[3] - last[1]):
            last[2], last[3] = max(last[2], left + w), max(last[3], top + h)
            last[1] = min(last[1], top)
            last[4].append(conf)
            last[5] += " " + text
        else:
            frags.append([left, top, left + w, top + h, [conf], text, key])
    return [[l, t, r, b, sum(c) / len(c), text] for l, t, r, b, c, text, _ in frags]


def rows(frags):
    """Fragments grouped into rows by vertical position, cells left to right: ([rows], dropped)."""
    kept = [f for f in frags if f[4] >= DROP_SCORE]
    grouped = []
    for f in sorted(kept, key=lambda f: f[1]):
        centre = (f[1] + f[3]) / 2
        row = next((r for r in grouped if r[0] <= centre <= r[1]), None)
        if row is None:
            grouped.append([f[1], f[3], [f]])
        else:
            row[2].append(f)
    out = []
    for _, _, cells in grouped:
        cells.sort(key=lambda f: f[0])
        out.append({"text": " | ".join(c[5] for c in cells), "conf": round(min(c[4] for c in cells), 4)})
    return out, len(frags) - len(kept)


def ocr(path):
    started = time.time()
    done = subprocess.run(
        ["tesseract", path, "stdout", "-l", LANGS, "--psm", "11", "tsv"],
        capture_output=True, text=True, encoding="utf-8",
    )
    if done.returncode != 0:
        said = [l for l in done.stderr.splitlines() if l.strip() and not l.startswith(("Estimating", "Error during"))]
        raise RuntimeError(said[0] if said else "tesseract failed")
    width, height, ws = words(done.stdout)
    found, dropped = rows(fragments(ws))
    return {"ok": True, "rows": found, "width": width, "height": height,
            "ms": int((time.time() - started) * 1000), "dropped": dropped}


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--models", default="")  # the PP-OCR model folder; not read by this stand-in
    args = parser.parse_args()
    if shutil.which("tesseract") is None:
        sys.exit("tesseract not found (apt-get install tesseract-ocr tesseract-ocr-kor)")
    print(json.dumps({"ready": True, "engine": "tesseract", "langs": LANGS, "models": args.models}), flush=True)
    for line in sys.stdin:
        if not line.strip():
            continue
        req_id = None
        try:
            req = json.loads(line)
            req_id = req.get("id")
            reply = dict(ocr(req["path"]), id=req_id)
        except Exception as e:  # one failed request answers as ok:false; the worker stays up
            reply = {"id": req_id, "ok": False, "error": str(e) or e.__class__.__name__}
        print(json.dumps(reply, ensure_ascii=False), flush=True)


if __name__ == "__main__":
    main()
