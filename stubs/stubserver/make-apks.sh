#!/bin/bash
# Makes the small apks that the store server stand-in serves for the catalog's apps (one per app:
# a manifest with its package, version and name, signed with a throwaway key), and writes each
# file's md5 and size into catalog.json. Run from the project root; needs aapt, keytool, jarsigner.
set -e
dir=stubs/stubserver
tmp=$(mktemp -d)
keytool -genkeypair -keystore $tmp/ks.jks -storepass catalog -keypass catalog -alias catalog \
  -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=Stand-in catalog" >/dev/null 2>&1
python3 - "$dir" "$tmp" <<'PY'
import hashlib, json, os, subprocess, sys
d, tmp = sys.argv[1], sys.argv[2]
cat = json.load(open(d + '/catalog.json'))
for app in cat['apps']:
    pkg, apk = app['PackageName'], '%s/apk/%s.apk' % (d, app['PackageName'])
    open(tmp + '/AndroidManifest.xml', 'w').write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" '
        'android:versionCode="%d" android:versionName="%s"><application android:label="%s"/></manifest>'
        % (pkg, app['VersionCode'], app['VersionName'], app['Name']))
    subprocess.check_call(['aapt', 'package', '-f', '-M', tmp + '/AndroidManifest.xml', '-I',
                           '/usr/share/android-framework-res/framework-res.apk', '-F', apk])
    subprocess.check_call(['jarsigner', '-keystore', tmp + '/ks.jks', '-storepass', 'catalog', apk, 'catalog'], stdout=subprocess.DEVNULL)
    data = open(apk, 'rb').read()
    app['MD5'], app['Size'] = hashlib.md5(data).hexdigest(), str(len(data))
    app['FileURL'] = 'http://127.0.0.1:18080/apk/%s.apk' % pkg
json.dump(cat, open(d + '/catalog.json', 'w'), indent=1, ensure_ascii=False)
PY
rm -rf $tmp
