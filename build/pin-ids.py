#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml: every resource that exists is pinned to the id
that the committed R classes (com.evlatra.app, androidx.cardview, androidx.recyclerview) give it.
Run by hand after adding or removing a resource, after one build has unpacked the AARs."""
import glob, os, re, subprocess, tempfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
RES = 'src/main/res/values'
committed = {}
for path in ['src/main/java/com/evlatra/app/R.java', 'src/main/java/androidx/cardview/R.java',
             'src/main/java/androidx/recyclerview/R.java']:
    kind = None
    for line in open(path):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r'\s*public static int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and kind != 'styleable':
            committed[(kind, m.group(1))] = int(m.group(2), 0)

# Ids exist when a layout or menu of the app names them.
used_ids = set()
for f in glob.glob('src/main/res/layout*/*.xml') + glob.glob('src/main/res/menu/*.xml'):
    used_ids |= set(re.findall(r'@\+id/(\w+)', open(f).read()))
with open(f'{RES}/ids.xml', 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for name in sorted(n for (k, n) in committed if k == 'id' and n in used_ids):
        out.write(f'    <item type="id" name="{name}"/>\n')
    out.write('</resources>\n')

# What exists: aapt's table without pins.
if os.path.exists(f'{RES}/public.xml'):
    os.remove(f'{RES}/public.xml')
tmp = tempfile.mkdtemp()
res = ['-S', 'src/main/res'] + [a for d in sorted(glob.glob('target/aars/*/res')) for a in ('-S', d)]
subprocess.run(['aapt', 'package', '-f', '-m', '-J', tmp, '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml', '-I',
                '/usr/share/android-framework-res/framework-res.apk', '--output-text-symbols', tmp] + res, check=True)
exists = {}
for line in open(f'{tmp}/R.txt'):
    parts = line.split()
    if parts[1] != 'styleable':
        exists[(parts[1], parts[2])] = True

# Real names of the committed library styles (R turns their dots into underscores).
styles = {}
for d in ['src/main/res'] + sorted(glob.glob('target/aars/*/res')):
    for f in glob.glob(f'{d}/values*/*.xml'):
        for name in re.findall(r'<style name="([^"]+)"', open(f).read()):
            styles[name.replace('.', '_')] = name

# attr sits at 0x04 in the committed R; aapt v1 needs every other type anchored off slot 0x01.
anchors = {'animator': 0x7f020000, 'array': 0x7f030000, 'bool': 0x7f050000, 'integer': 0x7f0b0000,
           'interpolator': 0x7f0c0000, 'anim': 0x7f0e0000, 'plurals': 0x7f110000}
lines = []
for kind, first in anchors.items():
    name = sorted(n for (k, n) in exists if k == kind)[0]
    lines.append((kind, name, first))
for (kind, name), value in sorted(committed.items()):
    if (kind, name) in exists:
        lines.append((kind, styles.get(name, name) if kind == 'style' else name, value))
# A type the committed R holds but none of whose committed entries exists yet gets one library
# resource pinned at a free entry of its committed type id.
for kind in sorted({k for (k, n) in committed} - {k for (k, n, v) in lines}):
    names = sorted(n for (k, n) in exists if k == kind)
    if names:
        type_id = next(v for (k, n), v in committed.items() if k == kind) & 0xffff0000
        taken = {v for (k, n), v in committed.items() if k == kind}
        lines.append((kind, names[0], next(type_id + i for i in range(0x10000) if type_id + i not in taken)))
with open(f'{RES}/public.xml', 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind, name, value in lines:
        out.write(f'    <public type="{kind}" name="{name}" id="0x{value:08x}"/>\n')
    out.write('</resources>\n')
print(f'{len(lines)} pins')
