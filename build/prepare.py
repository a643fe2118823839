#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources): puts the support library's AARs to use.

Maven resolves the AARs but puts none on a class path. For each AAR listed by dependency:build-classpath this
unpacks it under target/aars/<its repository path>, copies the classes of its classes.jar into target/classes
(compile AARs) or target/test-classes (test-only AARs), then runs aapt over the app's res/ and the AARs' res/
to generate R for the app and the libraries.
Usage: prepare.py <target dir> <local repository>
"""
import os, subprocess, sys, zipfile

target, repo = sys.argv[1], os.path.abspath(sys.argv[2])
base = os.path.dirname(target)


def aars(name):
    with open(os.path.join(target, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def unpack(aar, classes):
    folder = os.path.join(target, 'aars', os.path.relpath(aar, repo)[:-4])
    if not os.path.isdir(folder):
        zipfile.ZipFile(aar).extractall(folder)
    jars = [os.path.join(folder, 'classes.jar')]
    libs = os.path.join(folder, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    for jar in filter(os.path.isfile, jars):
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                if entry.endswith('.class') and not os.path.exists(os.path.join(classes, entry)):
                    z.extract(entry, classes)
    return folder


res = [os.path.join(base, 'src/main/res')]
for aar in aars('aar-compile.txt'):
    folder = unpack(aar, os.path.join(target, 'classes'))
    if os.path.isdir(os.path.join(folder, 'res')) and os.listdir(os.path.join(folder, 'res')):
        res.append(os.path.join(folder, 'res'))
for aar in aars('aar-test.txt'):
    unpack(aar, os.path.join(target, 'test-classes'))

out = os.path.join(target, 'generated-sources/aapt')
os.makedirs(out, exist_ok=True)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(base, 'src/main/AndroidManifest.xml'),
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '--extra-packages', 'android.support.v7.appcompat:android.support.v7.preference:'
           'android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:'
           'android.support.mediacompat',
           '-J', out, '-F', os.path.join(target, 'resources.ap_')]
for folder in res:
    command += ['-S', folder]
sys.exit(subprocess.call(command))
