#!/usr/bin/env python3
"""Usage: python3 build/errors.py PREFIX... (run inside your worktree, after `mvn -q -B generate-sources`)
Compiles ALL of src/main/java + stubs + generated R (ignoring pom excludes) and prints the javac errors
of the files whose path (relative to src/main/java or stubs) starts with one of the PREFIXes,
e.g. com/garrotor/advert. Also prints a count of 'cannot find symbol' names to show what is missing."""
import os, re, subprocess, sys, collections, tempfile
top = subprocess.run(['git', 'rev-parse', '--show-toplevel'], capture_output=True, text=True).stdout.strip()
os.chdir(top)
def sources(root):
    out = []
    for d, _, fs in os.walk(root):
        out += [os.path.join(d, f) for f in fs if f.endswith('.java')]
    return sorted(out)
cp_file = 'target/compile-set.classpath'
if not os.path.exists(cp_file) or os.path.getmtime(cp_file) < os.path.getmtime('pom.xml'):
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + cp_file, '-Dmdep.includeScope=compile'], check=True)
cp = open(cp_file).read().strip() + ':target/aar-classes'
files = sources('stubs') + sources('target/generated-sources/r') + sources('src/main/java')
open('target/errors.args', 'w').write('\n'.join(files))
r = subprocess.run(['javac', '-nowarn', '-proc:none', '-implicit:none', '-sourcepath', '', '-encoding', 'UTF-8',
                    '-XDshould-stop.ifError=FLOW', '-Xmaxerrs', '100000', '-cp', cp, '-d', tempfile.mkdtemp(),
                    '@target/errors.args'], capture_output=True, text=True)
prefixes = sys.argv[1:]
blocks, cur = [], None
for line in r.stderr.splitlines():
    m = re.match(r'^(\S+\.java):\d+: error', line)
    if m:
        cur = [m.group(1), [line]]; blocks.append(cur)
    elif cur:
        cur[1].append(line)
missing = collections.Counter()
shown = 0
nfiles = set()
for path, lines in blocks:
    rel = re.sub(r'^(src/main/java|stubs)/', '', path)
    if prefixes and not any(rel.startswith(p) for p in prefixes):
        continue
    nfiles.add(path)
    text = '\n'.join(lines)
    m = re.search(r'symbol:\s+(\w+) (\S+)', text)
    if m:
        missing[m.group(1) + ' ' + m.group(2)] += 1
    if shown < int(os.environ.get('MAXSHOW', '400')):
        print(text); shown += 1
print(f'--- {sum(1 for p,_ in blocks if (not prefixes) or any(re.sub(r"^(src/main/java|stubs)/", "", p).startswith(x) for x in prefixes))} errors in {len(nfiles)} files')
for k, v in missing.most_common(80):
    print(f'{v:5d} missing {k}')
