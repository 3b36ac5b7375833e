#!/usr/bin/env python3
"""Android build step for Maven (run by exec-maven-plugin in generate-sources).

Maven knows nothing of AARs, so this step does what the Android Gradle plugin would:
1. unpacks each AAR copied to target/aar: its classes.jar and libs/*.jar go into target/classes
   (androidx.test ones, which only Robolectric uses, into target/test-classes);
2. copies each AAR's res/ with the rewrites Debian's aapt (v1) needs to read them;
3. runs aapt on src/main/res and the libraries' resources, writing target/resources.ap_ and the
   merged symbol table; the app's own R.java is committed and stays;
4. writes each library's R class (its own symbols, ids from the merged table, non-final) into
   target/generated-sources/r.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
AAR_DIR = os.path.join(TARGET, 'aar')
UNPACKED = os.path.join(TARGET, 'aar-unpacked')
GEN_IDS = os.path.join(TARGET, 'generated-res', 'ids')
SCRATCH = os.path.join(TARGET, 'aapt')
R_OUT = os.path.join(TARGET, 'generated-sources', 'r')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
APP_RES = os.path.join(BASE, 'src', 'main', 'res')
# Packages whose R class is not generated: the app's own and androidx.fragment are committed.
COMMITTED_R = {'com.zalnezo.scanner', 'androidx.fragment'}
# Newest framework attribute in the API 29 apk; newer ones get a placeholder slot.
NEWER_ATTRS = ['lStar']


def unpack_aars():
    shutil.rmtree(UNPACKED, ignore_errors=True)
    libraries = []
    for aar in sorted(glob.glob(os.path.join(AAR_DIR, '*.aar'))):
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(UNPACKED, name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        classes = os.path.join(TARGET, 'test-classes' if name.startswith('androidx.test') else 'classes')
        for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    members = [m for m in z.namelist() if not m.startswith('META-INF/')]
                    z.extractall(classes, members)
        if not name.startswith('androidx.test'):
            libraries.append(dest)
    return libraries


def package_of(library):
    text = open(os.path.join(library, 'AndroidManifest.xml'), encoding='utf-8').read()
    return re.search(r'package="([^"]+)"', text).group(1)


def expand_macros(res):
    macros = {}
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding='utf-8').read()):
            macros[name] = value.strip()
    return macros


def rewrite_res(library):
    """Copies library res/ into a form aapt v1 reads; returns the copy or None."""
    src = os.path.join(library, 'res')
    if not os.path.isdir(src):
        return None
    dest = os.path.join(library, 'res-aapt')
    macros = expand_macros(src)
    for directory in sorted(os.listdir(src)):
        version = re.search(r'-v(\d+)', directory)
        if version and int(version.group(1)) > 29:
            continue
        os.makedirs(os.path.join(dest, directory), exist_ok=True)
        for file in os.listdir(os.path.join(src, directory)):
            path = os.path.join(src, directory, file)
            out = os.path.join(dest, directory, file)
            if not file.endswith('.xml'):
                shutil.copy(path, out)
                continue
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            text = re.sub(r'<attr (?:format="[^"]+" )?(name="android:[^"]+")(?: format="[^"]+")?', r'<attr \1', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            for attr in NEWER_ATTRS:
                text = re.sub(r'<item name="android:%s">[^<]*</item>' % attr, '', text)
                text = text.replace('<attr name="android:%s"/>' % attr, '<attr name="placeholder_%s"/>' % attr)
            if not directory.startswith('values'):
                text = text.replace('"@id/', '"@+id/')
            open(out, 'w', encoding='utf-8').write(text)
    return dest


def write_pinned_ids():
    """Pinned ids that only layouts declare with @+id must exist before public.xml is read."""
    public = open(os.path.join(APP_RES, 'values', 'public.xml'), encoding='utf-8').read()
    names = re.findall(r'<public type="id" name="([^"]+)"', public)
    os.makedirs(os.path.join(GEN_IDS, 'values'), exist_ok=True)
    with open(os.path.join(GEN_IDS, 'values', 'ids.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        f.writelines('    <item type="id" name="%s"/>\n' % n for n in names)
        f.writelines('    <attr name="placeholder_%s" format="float"/>\n' % a for a in NEWER_ATTRS)
        f.write('</resources>\n')


def run_aapt(res_dirs):
    shutil.rmtree(SCRATCH, ignore_errors=True)
    os.makedirs(SCRATCH)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '--no-version-vectors',
               '-M', MANIFEST, '-I', FRAMEWORK, '-J', SCRATCH, '-F', os.path.join(TARGET, 'resources.ap_'),
               '--output-text-symbols', SCRATCH, '-S', APP_RES, '-S', GEN_IDS]
    for res in res_dirs:
        command += ['-S', res]
    subprocess.run(command, check=True)
    return read_symbols(os.path.join(SCRATCH, 'R.txt'))


def read_symbols(path):
    symbols = {}
    for line in open(path, encoding='utf-8'):
        parts = line.rstrip('\n').split(' ', 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    return symbols


def write_library_r(library, merged):
    package = package_of(library)
    r_txt = os.path.join(library, 'R.txt')
    if package in COMMITTED_R or not os.path.exists(r_txt):
        return
    classes = {}
    for (kind, name), (java_type, _) in read_symbols(r_txt).items():
        key = (kind, name)
        for attr in NEWER_ATTRS:
            if key not in merged and name.endswith('_android_' + attr):
                key = (kind, name[:-len('android_' + attr)] + 'placeholder_' + attr)
        value = merged.get(key, (java_type, '{ }' if java_type == 'int[]' else '0'))[1]
        classes.setdefault(kind, []).append('        public static %s %s = %s;' % (java_type, name, value))
    lines = ['package %s;' % package, '', 'public final class R {']
    for kind in sorted(classes):
        lines += ['    public static final class %s {' % kind] + sorted(classes[kind]) + ['    }']
    lines.append('}')
    out = os.path.join(R_OUT, *package.split('.'))
    os.makedirs(out, exist_ok=True)
    open(os.path.join(out, 'R.java'), 'w', encoding='utf-8').write('\n'.join(lines) + '\n')


def main():
    libraries = unpack_aars()
    # Material first: the left-most -S wins where libraries define the same resource.
    libraries.sort(key=lambda lib: (0 if 'material' in lib else 1 if 'appcompat' in lib else 2, lib))
    res_dirs = [d for d in (rewrite_res(lib) for lib in libraries) if d]
    write_pinned_ids()
    merged = run_aapt(res_dirs)
    shutil.rmtree(R_OUT, ignore_errors=True)
    for library in libraries:
        write_library_r(library, merged)


if __name__ == '__main__':
    sys.exit(main())
