/*
 * pptx_extract.js — slide text extractor for the PPTX export.
 *
 * Evaluated (page.evaluate) by PdfRenderer.renderSlides and AiaHtmlPdfConverter.renderSlidesForPptx
 * in the laid-out deck, where every .slide is a 960×540 block. Evaluates to a JSON string read by
 * AiaPptxConverter.renderHtmlSlides / addTextLines: an array with one object per .slide,
 *   { notes: data-notes of the slide,
 *     boxes: [{ x, w,          content box of the text's block (where text-align puts it)
 *               minX, maxX,    measured left and right of the lines
 *               firstMid,      middle of the first line
 *               pitch,         distance between line middles (one line: its line height)
 *               align,         left | center | right
 *               lines: [[{ text, size, color: [r, g, b, a], weight, italic, underline, ls, family: [...] }]] }] }
 * Positions and sizes are CSS pixels from the slide's top left, which the PPTX takes as points.
 *
 * After measuring it hides the measured text (paint only, the layout stays), so the slide
 * captures taken next carry no text and the PPTX's text boxes are the only text.
 */
(function () {
  var SLIDE_W = 960, SLIDE_H = 540;
  var HIDE = 'pptx-extract-hidden', CLIP = 'pptx-extract-noclip', KEEP = 'data-pptx-extract-keep';
  var SKIP_TAGS = { SCRIPT: 1, STYLE: 1, NOSCRIPT: 1, TEMPLATE: 1, TEXTAREA: 1, SELECT: 1, OPTION: 1 };

  function round(v) { return Math.round(v * 100) / 100; }

  // Any CSS colour → [r, g, b, a]; rgb()/rgba() directly, other forms through a 1×1 canvas.
  var colorCache = {};
  var ctx = null;
  function rgba(css) {
    if (css in colorCache) return colorCache[css];
    var out, m = /^rgba?\(\s*([\d.]+)[\s,]+([\d.]+)[\s,]+([\d.]+)(?:\s*[,\/]\s*([\d.]+)(%?))?\s*\)$/.exec(css);
    if (m) {
      var a = m[4] == null ? 1 : parseFloat(m[4]) / (m[5] ? 100 : 1);
      out = [Math.round(+m[1]), Math.round(+m[2]), Math.round(+m[3]), a];
    } else {
      if (!ctx) {
        var c = document.createElement('canvas');
        c.width = c.height = 1;
        ctx = c.getContext('2d', { willReadFrequently: true });
      }
      ctx.clearRect(0, 0, 1, 1);
      ctx.fillStyle = 'rgba(0,0,0,0)';
      ctx.fillStyle = css;
      ctx.fillRect(0, 0, 1, 1);
      var d = ctx.getImageData(0, 0, 1, 1).data;
      out = [d[0], d[1], d[2], d[3] / 255];
    }
    colorCache[css] = out;
    return out;
  }

  function families(list) {
    return list.split(',').map(function (f) { return f.trim().replace(/^["']|["']$/g, ''); })
      .filter(function (f) { return f.length > 0; });
  }

  function isInline(display) { return display === 'inline' || display === 'contents'; }

  // The nearest ancestor laying out the text: its content box is where text-align places it.
  function blockOf(el, slide) {
    while (el !== slide && isInline(getComputedStyle(el).display)) el = el.parentElement;
    return el;
  }

  function opacityOf(el, slide) {
    var o = 1;
    for (var e = el; e && e !== slide.parentElement; e = e.parentElement) o *= parseFloat(getComputedStyle(e).opacity);
    return o;
  }

  // Underlines propagate from inline ancestors and from the block itself.
  function underlineOf(el, block) {
    for (var e = el; e; e = e.parentElement) {
      var cs = getComputedStyle(e);
      if ((cs.textDecorationLine || '').indexOf('underline') >= 0) return e;
      if (e === block) break;
    }
    return null;
  }

  // Gradient text (background-clip: text under a transparent fill): the ancestor painting it.
  function clipTextOf(el, slide) {
    for (var e = el; e && e !== slide.parentElement; e = e.parentElement) {
      var cs = getComputedStyle(e);
      if (cs.backgroundClip === 'text' || cs.webkitBackgroundClip === 'text') return e;
    }
    return null;
  }

  function alignOf(cs) {
    var a = cs.textAlign, rtl = cs.direction === 'rtl';
    if (a === 'center' || a === '-webkit-center') return 'center';
    if (a === 'right' || a === '-webkit-right') return 'right';
    if (a === 'end') return rtl ? 'left' : 'right';
    if (a === 'start') return rtl ? 'right' : 'left';
    return 'left';
  }

  function transform(ch, tt, prev) {
    if (tt === 'uppercase') return ch.toUpperCase();
    if (tt === 'lowercase') return ch.toLowerCase();
    if (tt === 'capitalize' && (!prev || /\s/.test(prev))) return ch.toUpperCase();
    return ch;
  }

  var hidden = [], decorated = [], clipped = [];
  var range = document.createRange();

  // Measures one slide: every visible character with its rect, grouped by block, then by line.
  function measure(slide) {
    var sr = slide.getBoundingClientRect();
    var blocks = [], byBlock = new Map();
    var walker = document.createTreeWalker(slide, NodeFilter.SHOW_TEXT);
    for (var node = walker.nextNode(); node; node = walker.nextNode()) {
      var el = node.parentElement;
      if (!el || SKIP_TAGS[el.tagName] || el.closest('svg')) continue;
      var cs = getComputedStyle(el);
      if (cs.visibility !== 'visible') continue;
      var opacity = opacityOf(el, slide);
      if (!(opacity > 0)) continue;
      var color = rgba(cs.webkitTextFillColor || cs.color), clipper = null;
      if (color[3] === 0) {
        clipper = clipTextOf(el, slide);
        var stop = clipper && /rgba?\([^)]*\)/.exec(getComputedStyle(clipper).backgroundImage);
        if (!stop) continue;
        color = rgba(stop[0]);
      }
      color = [color[0], color[1], color[2], round(color[3] * opacity)];
      if (color[3] === 0) continue;

      var block = blockOf(el, slide);
      var under = underlineOf(el, block);
      var lh = parseFloat(cs.lineHeight);
      var style = {
        size: round(parseFloat(cs.fontSize)),
        color: color,
        weight: parseInt(cs.fontWeight, 10) || 400,
        italic: cs.fontStyle !== 'normal',
        underline: under != null,
        ls: round(parseFloat(cs.letterSpacing) || 0),
        family: families(cs.fontFamily)
      };
      var key = JSON.stringify(style);
      var collapse = !/^(pre|pre-wrap|break-spaces|preserve|preserve-spaces)$/.test(cs.whiteSpaceCollapse || cs.whiteSpace);
      var tt = cs.textTransform, data = node.data, chars = [];

      for (var i = 0; i < data.length;) {
        var cp = data.codePointAt(i), len = cp > 0xffff ? 2 : 1, ch = data.substr(i, len);
        range.setStart(node, i);
        range.setEnd(node, i + len);
        var prev = i > 0 ? data.charAt(i - 1) : '';
        i += len;
        if ((ch === '\n' || ch === '\r') && !collapse) continue; // a forced break; the lines come from the rects
        var rects = range.getClientRects(), r = null;
        for (var k = 0; k < rects.length && !r; k++) if (rects[k].height > 0) r = rects[k];
        if (!r) continue;
        var space = /\s/.test(ch) && ch !== '\u00a0';
        if (space && collapse && r.width === 0) continue;
        var x0 = r.left - sr.left, x1 = r.right - sr.left, y0 = r.top - sr.top, y1 = r.bottom - sr.top;
        var cx = (x0 + x1) / 2, cy = (y0 + y1) / 2;
        if (cx < 0 || cx > SLIDE_W || cy < 0 || cy > SLIDE_H) continue;
        chars.push({ ch: space ? ' ' : transform(ch, tt, prev), space: space, collapse: collapse, x0: x0, x1: x1, y0: y0, y1: y1,
          style: style, key: key, lh: isNaN(lh) ? y1 - y0 : lh });
      }
      if (!chars.length) continue;

      hidden.push({ el: el, node: node });
      if (under) decorated.push(under);
      if (clipper) clipped.push(clipper);
      var list = byBlock.get(block);
      if (!list) { list = []; byBlock.set(block, list); blocks.push(block); }
      Array.prototype.push.apply(list, chars);
    }

    var boxes = [];
    blocks.forEach(function (block) { boxes.push.apply(boxes, boxesOf(block, byBlock.get(block), sr)); });
    return { notes: slide.getAttribute('data-notes') || '', boxes: boxes };
  }

  // Splits a block's characters into lines (a character whose middle leaves the line's
  // vertical extent starts a new one), then into boxes of evenly pitched lines.
  function boxesOf(block, chars, sr) {
    var lines = [], cur = null;
    chars.forEach(function (c) {
      var mid = (c.y0 + c.y1) / 2;
      if (!cur || mid > cur.bottom || mid < cur.top) {
        cur = { chars: [], top: c.y0, bottom: c.y1 };
        lines.push(cur);
      } else {
        cur.top = Math.min(cur.top, c.y0);
        cur.bottom = Math.max(cur.bottom, c.y1);
      }
      cur.chars.push(c);
    });

    var measured = [];
    lines.forEach(function (line) {
      // Collapsed spaces: none at the line ends, one between words.
      var kept = [];
      line.chars.forEach(function (c) {
        if (c.space && (!kept.length || (c.collapse && kept[kept.length - 1].space))) return;
        kept.push(c);
      });
      while (kept.length && kept[kept.length - 1].space) kept.pop();
      if (!kept.length) return;
      var top = Infinity, bottom = -Infinity, minX = Infinity, maxX = -Infinity, lh = 0, runs = [];
      kept.forEach(function (c) {
        if (!c.space) { top = Math.min(top, c.y0); bottom = Math.max(bottom, c.y1); lh = Math.max(lh, c.lh); }
        minX = Math.min(minX, c.x0);
        maxX = Math.max(maxX, c.x1);
        var last = runs[runs.length - 1];
        if (last && last.key === c.key) last.text += c.ch;
        else runs.push({ key: c.key, style: c.style, text: c.ch });
      });
      measured.push({ mid: (top + bottom) / 2, lh: lh, minX: minX, maxX: maxX, runs: runs });
    });

    var cs = getComputedStyle(block), br = block.getBoundingClientRect();
    var x, w;
    if (/flex|grid/.test(cs.display)) {
      // Text straight inside a flex or grid container sits in an anonymous item: its own extent.
      x = null;
    } else {
      var left = parseFloat(cs.borderLeftWidth) + parseFloat(cs.paddingLeft);
      var right = parseFloat(cs.borderRightWidth) + parseFloat(cs.paddingRight);
      x = br.left - sr.left + left;
      w = br.width - left - right;
    }
    var align = alignOf(cs);

    var boxes = [], box = null;
    measured.forEach(function (line) {
      if (box) {
        var gap = line.mid - box.lastMid, tol = Math.max(1, (box.pitch || gap) * 0.05);
        if (box.pitch == null && gap > 0) box.pitch = gap;
        var steps = box.pitch ? Math.round(gap / box.pitch) : 0;
        if (steps >= 1 && Math.abs(gap - steps * box.pitch) <= tol * steps) {
          for (var s = 1; s < steps; s++) box.lines.push([]); // blank lines (<br><br>)
          box.lines.push(line.runs);
          box.lastMid = line.mid;
          box.minX = Math.min(box.minX, line.minX);
          box.maxX = Math.max(box.maxX, line.maxX);
          return;
        }
      }
      box = { firstMid: line.mid, lastMid: line.mid, pitch: null, lh: line.lh, minX: line.minX, maxX: line.maxX, lines: [line.runs] };
      boxes.push(box);
    });

    return boxes.map(function (b) {
      return {
        x: round(x == null ? b.minX : x),
        w: round(x == null ? b.maxX - b.minX : w),
        minX: round(b.minX),
        maxX: round(b.maxX),
        firstMid: round(b.firstMid),
        pitch: round(b.lines.length > 1 ? b.pitch : b.lh),
        align: align,
        lines: b.lines.map(function (runs) {
          return runs.map(function (r) {
            var s = r.style;
            return { text: r.text, size: s.size, color: s.color, weight: s.weight, italic: s.italic,
              underline: s.underline, ls: s.ls, family: s.family };
          });
        })
      };
    });
  }

  var slides = Array.prototype.map.call(document.querySelectorAll('.slide'), measure);

  // ── Hide the measured text ─────────────────────────────────────────────
  // The fill, stroke and shadow of the text go transparent; they are inherited, so the
  // ::before/::after content inside (bullets, icons) gets its own values back. A list item's
  // marker takes no fill of its own, so text straight in a list item is wrapped instead.
  var css = '.' + HIDE + '{-webkit-text-fill-color:transparent!important;-webkit-text-stroke-width:0!important;' +
    'text-shadow:none!important}.' + CLIP + '{background-image:none!important}' +
    '.pptx-extract-nodeco{text-decoration-color:transparent!important}';
  var targets = new Set();
  hidden.forEach(function (h) {
    var el = h.el;
    var cs = getComputedStyle(el);
    if (cs.display === 'list-item' && (cs.listStyleType !== 'none' || cs.listStyleImage !== 'none')) {
      var span = document.createElement('span');
      h.node.parentNode.insertBefore(span, h.node);
      span.appendChild(h.node);
      el = span;
    }
    targets.add(el);
  });
  var keepId = 0, seen = new Set();
  targets.forEach(function (t) {
    [t].concat(Array.prototype.slice.call(t.querySelectorAll('*'))).forEach(function (e) {
      if (seen.has(e)) return;
      seen.add(e);
      ['::before', '::after'].forEach(function (p) {
        var ps = getComputedStyle(e, p);
        if (!ps.content || ps.content === 'none' || ps.content === 'normal') return;
        if (!e.hasAttribute(KEEP)) e.setAttribute(KEEP, String(++keepId));
        css += '[' + KEEP + '="' + e.getAttribute(KEEP) + '"]' + p + '{-webkit-text-fill-color:' + ps.webkitTextFillColor +
          '!important;-webkit-text-stroke-width:' + ps.webkitTextStrokeWidth + '!important;text-shadow:' + ps.textShadow + '!important}';
      });
    });
  });
  targets.forEach(function (t) { t.classList.add(HIDE); });
  decorated.forEach(function (e) { e.classList.add('pptx-extract-nodeco'); });
  clipped.forEach(function (e) { e.classList.add(CLIP); });
  var st = document.createElement('style');
  st.textContent = css;
  document.head.appendChild(st);

  return JSON.stringify(slides);
})();
