#!/usr/bin/env python3
"""Build tooling (not MIDlet code): writes the MIDlet's resource files.

    genres.py SOURCE OUTDIR [JAD_TEMPLATE JAD_OUT]

reads the resource source (src/main/res/resources.txt, format described at
its top) and writes OUTDIR/0.res, which ResourceLoader reads (header,
properties, FontMetrics entries, blocks), and the splash images
OUTDIR/9001.res ... as PNG files. Art is blank placeholder PNGs.
Optionally copies the JAD template to JAD_OUT.
"""
import os
import shlex
import struct
import sys
import zlib

MIN = -2147483648
ALIGN = {'L': 4, 'R': 8, 'C': 1, 'T': 16, 'B': 32, 'V': 2}
FACE = {'system': 0, 'mono': 32, 'prop': 64}
STYLE = {'plain': 0, 'bold': 1, 'italic': 2, 'underlined': 4}
SIZE = {'small': 8, 'medium': 0, 'large': 16}


def png(w, h, rgb, border=None):
    """a blank placeholder: one colour, with an optional 1-pixel border"""
    rows = []
    for y in range(h):
        row = bytearray(b'\0')
        for x in range(w):
            edge = border is not None and (x in (0, w - 1) or y in (0, h - 1))
            c = border if edge else rgb
            row += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))
        rows.append(bytes(row))

    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data +
                struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
    return (b'\x89PNG\r\n\x1a\n' +
            chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) +
            chunk(b'IEND', b''))


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def num(s):
    return int(s, 0)


def unescape(s):
    return s.replace('\\n', '\n')


class Gen:
    def __init__(self):
        self.header = {'name': 'trireme', 'version': '1.0.0', 'locale': 'en'}
        self.props = []          # (id, encoded value)
        self.fonts = {}          # name -> (kind, bytes)
        self.blocks = {}         # id -> bytes
        self.texts = {}          # text -> generated block id
        self.next_text = 0x6000
        self.splash = []         # (number, png bytes)
        self.layouts = []        # (ids, node lines)

    # ---- values -------------------------------------------------------
    def extent(self, v):
        """readExtent / readSize: 0 absolute, 1 percent, 15 auto"""
        if v is None or v == 'auto':
            return bytes([15])
        if v.endswith('%'):
            return struct.pack('>bh', 1, int(v[:-1]))
        return struct.pack('>bh', 0, num(v))

    def flags(self, v):
        f = 0
        for c in (v or 'TL'):
            f |= ALIGN[c]
        return bytes([f])

    def style(self, name):
        return bytes([self.fonts[name][0]])

    def text(self, s):
        s = unescape(s)
        if s not in self.texts:
            self.texts[s] = self.next_text
            self.blocks[self.next_text] = b'\x01' + utf(s)
            self.next_text += 1
        return struct.pack('>bh', 0, self.texts[s])

    def href(self, ident):
        return struct.pack('>bh', 0, num(ident))

    def key(self, k):
        return b'\x01' + utf(k) if k else b'\x00'

    # ---- nodes --------------------------------------------------------
    def label(self, a):
        return (b'\x11' + self.style(a['style']) + self.text(a['text']) +
                self.extent(a.get('x', '0')) + self.extent(a.get('y', '0')) +
                self.extent(a.get('w')) + self.extent(a.get('h')) +
                self.flags(a.get('align')) + bytes([1 if 'paged' in a else 0]))

    def node(self, words, sub):
        kind = words[0]
        a = {}
        for w in words[1:]:
            k, _, v = w.partition('=')
            a[k] = v
        if kind == 'box':
            return (b'\x12' + self.style(a['style']) +
                    self.extent(a.get('x', '0')) + self.extent(a.get('y', '0')) +
                    self.extent(a.get('w')) + self.extent(a.get('h')) +
                    self.flags(a.get('align')))
        if kind == 'label':
            return self.label(a)
        if kind == 'image':
            return (b'\x14' + self.style(a['style']) + self.href(a['img']) +
                    self.extent(a.get('x', '0')) + self.extent(a.get('y', '0')) +
                    self.flags(a.get('align')) + self.key(a.get('key')))
        if kind == 'sprite':
            return (b'\x15' + struct.pack('>h', num(a['id'])) +
                    self.style(a['style']) + self.href(a['img']) +
                    self.extent(a.get('x', '0')) + self.extent(a.get('y', '0')) +
                    self.flags(a.get('align')))
        if kind == 'soft':
            # a soft-key label: plain, and lit while its command flashes
            side = {'left': 'BL', 'right': 'BR'}[a['side']]
            x = {'left': '0', 'right': '100%'}[a['side']]
            out = b'\x31' + struct.pack('>h', num(a['id']))
            for st in ('soft', 'softlit'):
                out += b'\x01' + self.label({'style': st, 'text': a['text'],
                                             'x': x, 'y': '100%', 'align': side})
            return out
        if kind == 'list':
            out = (b'\x32' + self.style(a['style']) +
                   self.extent(a.get('x', '0')) + self.extent(a.get('y', '0')) +
                   self.flags(a.get('align')) +
                   self.extent(a.get('minwidth')) + self.extent(a.get('width')) +
                   self.style(a['normal']) + self.style(a['focus']) +
                   self.style(a.get('title', a['normal'])) +
                   bytes([15, 15, 15]) +              # no cursor images, no cursor width
                   bytes([0, 0, 1 if 'buttons' in a else 0,
                          1 if 'center' in a else 0, int(a.get('rows', '0'))]) +
                   bytes([15, 15, 0]))                # no button images, spacing
            items = [shlex.split(l) for l in sub]
            out += bytes([len(items)])
            for it in items:
                assert it[0] == 'item', it
                out += struct.pack('>h', num(it[1])) + self.text(it[2])
            return out
        if kind == 'table':
            out = (b'\x21' + self.style(a['style']) +
                   self.extent(a.get('x', '0')) + self.extent(a.get('y', '0')) +
                   self.extent(a.get('w')) +
                   bytes([int(a['cols']), 1 if 'scroll' in a else 0]))
            if 'colwidths' in a:
                cols = a['colwidths'].split(',')
                out += bytes([34, len(cols)])
                for c in cols:
                    wdt, _, vis = c.partition(':')
                    out += self.extent(wdt) + bytes([1 if vis == 'vis' else 0])
            rows = []
            for l in sub:
                if l.startswith('row'):
                    rows.append((shlex.split(l), []))
                else:
                    rows[-1][1].append(shlex.split(l.strip()))
            out += bytes([35, len(rows)])
            for words, cells in rows:
                r = dict(w.partition('=')[::2] for w in words[1:])
                out += (b'\x24' + bytes([1 if 'span' in r else 0]) +
                        struct.pack('>hb', num(r.get('id', '-1')), int(r.get('height', '0'))) +
                        bytes([len(cells)]))
                for c in cells:
                    out += self.cell(c)
            return out
        raise ValueError('unknown node ' + kind)

    def cell(self, words):
        a = dict(w.partition('=')[::2] for w in words[1:])
        if words[0] == 'cell':
            return (b'\x25' + self.style(a['style']) + self.text(a['text']) +
                    self.flags(a.get('align')) + self.extent(a.get('y', '0')) +
                    bytes([1 if 'wrap' in a else 0]))
        if words[0] == 'img':
            return (b'\x26' + self.style(a['style']) + self.href(a['img']) +
                    self.flags(a.get('align')) + self.key(a.get('key')) +
                    bytes([1 if 'float' in a else 0]))
        if words[0] == 'empty':
            return b'\x27'
        raise ValueError('unknown cell ' + words[0])

    def layout(self, lines):
        """top nodes start at indent 2, their parts (items, rows, cells) deeper"""
        nodes = []
        for l in lines:
            if l.startswith('  ') and not l.startswith('   '):
                nodes.append((shlex.split(l), []))
            else:
                nodes[-1][1].append(l.strip() if not l.strip().startswith('row') else l.strip())
        out = bytes([len(nodes)])
        for words, sub in nodes:
            out += self.node(words, sub)
        return b'\x03' + struct.pack('>i', len(out)) + out

    # ---- source -------------------------------------------------------
    def read(self, path):
        layout = None
        for raw in open(path, encoding='utf-8'):
            line = raw.rstrip('\n')
            if not line.strip() or line.lstrip().startswith('#'):
                continue
            if line.startswith(' '):
                layout[1].append(line)
                continue
            w = line.split(None, 2)
            cmd = w[0]
            if cmd == 'header':
                self.header.update(dict(x.split('=', 1) for x in line.split()[1:]))
            elif cmd == 'string':
                self.props.append((num(w[1]), b'\x01' + utf(unescape(w[2]))))
            elif cmd == 'int':
                self.props.append((num(w[1]), b'\x02' + struct.pack('>i', num(w[2]))))
            elif cmd == 'font':
                w = line.split()
                a = dict(x.split('=', 1) for x in w[3:])
                col = lambda v: MIN if v == 'none' else num(v)
                pad = [int(p) for p in a.get('pad', '0,0').split(',')]
                arc = [int(p) for p in a.get('arc', '0,0').split(',')]
                st = 0
                for s in a.get('style', 'plain').split('+'):
                    st |= STYLE[s]
                self.fonts[w[1]] = (num(w[2]), struct.pack(
                    '>biiiibbbbbbbi', num(w[2]), col(a.get('fill', 'none')),
                    col(a.get('border', 'none')), col(a.get('color', '0')), 0,
                    FACE[a.get('face', 'system')], st, SIZE[a.get('size', 'medium')],
                    pad[0], pad[1], arc[0], arc[1], col(a.get('listbg', '0'))))
            elif cmd == 'text':
                self.blocks[num(w[1])] = b'\x01' + utf(unescape(w[2]))
            elif cmd in ('image', 'splash'):
                a = line.split()
                iw, ih = [int(v) for v in a[2].split('x')]
                opt = dict(x.split('=', 1) for x in a[3:])
                fw, fh = [int(v) for v in opt.get('frame', a[2]).split('x')]
                data = png(iw, ih, num(opt.get('color', '0xc0c0c0')),
                           num(opt['border']) if 'border' in opt else None)
                if cmd == 'splash':
                    self.splash.append((num(a[1]), data))
                else:
                    self.blocks[num(a[1])] = (b'\x02' + struct.pack('>hhhhi', iw, ih, fw, fh, len(data)) + data)
            elif cmd == 'layout':
                layout = ([num(i) for i in w[1].split(',')], [])
                self.layouts.append(layout)
            else:
                raise ValueError('unknown line: ' + line)
        for ids, lines in self.layouts:
            data = self.layout(lines)
            for i in ids:
                self.blocks[i] = data

    def write(self, outdir, date_ms):
        h = self.header
        parts = [int(p) for p in h['version'].split('.')][:3]
        out = struct.pack('>H', 0x2580) + utf(h['name']) + utf(h['version'])
        out += bytes(parts) + struct.pack('>q', date_ms) + utf(h['locale'])
        out += struct.pack('>h', len(self.props))
        for i, v in self.props:
            out += struct.pack('>h', i) + v
        out += struct.pack('>h', len(self.fonts))
        for kind, data in self.fonts.values():
            out += data
        out += struct.pack('>h', 1) + utf(h['locale']) + struct.pack('>h', len(self.blocks))
        for i in sorted(self.blocks):
            out += struct.pack('>h', i) + self.blocks[i]
        os.makedirs(outdir, exist_ok=True)
        with open(os.path.join(outdir, '0.res'), 'wb') as f:
            f.write(out)
        for n, data in self.splash:
            with open(os.path.join(outdir, '%d.res' % n), 'wb') as f:
                f.write(data)


def main(argv):
    g = Gen()
    g.read(argv[1])
    g.write(argv[2], int(os.path.getmtime(argv[1]) * 1000))
    if len(argv) > 4:
        os.makedirs(os.path.dirname(os.path.abspath(argv[4])), exist_ok=True)
        with open(argv[3], encoding='utf-8') as src, open(argv[4], 'w', encoding='utf-8') as dst:
            dst.write(src.read())


if __name__ == '__main__':
    main(sys.argv)
