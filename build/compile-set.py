#!/usr/bin/env python3
"""Finds the largest set of src/main/java files that compiles on its own and writes the rest
into pom.xml's compiler excludes. Run after `mvn generate-sources` (R and the AAR classes).
Files named in build/compile-keep.txt are reported if they fall out."""
import os, re, subprocess, sys, tempfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
SRC = 'src/main/java'


def sources(root):
    out = []
    for d, _, fs in os.walk(root):
        out += [os.path.join(d, f) for f in fs if f.endswith('.java')]
    return sorted(out)


cp_file = 'target/compile-set.classpath'
if not os.path.exists(cp_file) or os.path.getmtime(cp_file) < os.path.getmtime('pom.xml'):
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + cp_file,
                    '-Dmdep.includeScope=compile'], check=True)
classpath = open(cp_file).read().strip() + ':target/aar-classes'
fixed = sources('stubs') + sources('target/generated-sources/r')
todo = sources(SRC)
done = set()
out = tempfile.mkdtemp()
err_re = re.compile(r'^(\S+\.java):\d+: error')
why, first = {}, {}
while True:
    with open('target/compile-set.args', 'w') as f:
        f.write('\n'.join(fixed + todo))
    r = subprocess.run(['javac', '-nowarn', '-proc:none', '-implicit:none', '-sourcepath', '', '-encoding', 'UTF-8',
                        '-XDshould-stop.ifError=FLOW', '-Xmaxerrs', '100000', '-cp', classpath, '-d', out,
                        '@target/compile-set.args'], capture_output=True, text=True)
    bad, cur = set(), None
    for line in r.stderr.splitlines():
        m = err_re.match(line)
        if m:
            cur = m.group(1)
            bad.add(cur)
            why.setdefault(cur, [])
            first.setdefault(cur, line.split(': error: ', 1)[-1])
        elif cur and (n := re.search(r'symbol:\s+\w+ (\w+)', line)) and cur not in done:
            if n.group(1) not in why[cur]:
                why[cur].append(n.group(1))
    done = set(bad) | done
    bad_fixed = [b for b in bad if not b.startswith(SRC)]
    if bad_fixed:
        print(r.stderr[:20000])
        sys.exit('errors outside src/main/java: ' + ' '.join(sorted(bad_fixed)[:20]))
    if r.returncode == 0 and not bad:
        break
    if not bad:
        print(r.stderr[:5000])
        sys.exit('javac failed without a file error')
    print(f'{len(todo)} files, {len(bad)} with errors', flush=True)
    todo = [t for t in todo if t not in bad]
excluded = sorted(set(sources(SRC)) - set(todo))
print(f'compiles: {len(todo)}, left out: {len(excluded)}')
pom = open('pom.xml').read()
lines = ''.join(f'            <exclude>{e[len(SRC) + 1:]}</exclude>\n' for e in excluded)
pom = re.sub(r'(<!-- EXCLUDES-BEGIN -->\n).*?(<!-- EXCLUDES-END -->)', lambda m: m.group(1) + lines + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
readme = open('README.md').read()
# Sources left out on purpose (another version that nothing calls, ...): path<TAB>why
if os.path.exists('build/left-out-why.txt'):
    for line in open('build/left-out-why.txt'):
        if '\t' in line:
            path, reason = line.rstrip('\n').split('\t', 1)
            why[SRC + '/' + path], first[SRC + '/' + path] = [], reason
items = ''.join(f'- `{e[len(SRC) + 1:]}`: ' + (('uses ' + ', '.join(why[e][:6])) if why.get(e) else first.get(e, 'does not compile yet')) + '\n'
                for e in excluded)
readme = re.sub(r'(<!-- LEFT-OUT-BEGIN -->\n).*?(<!-- LEFT-OUT-END -->)', lambda m: m.group(1) + items + m.group(2), readme, flags=re.S)
open('README.md', 'w').write(readme)
if os.path.exists('build/compile-keep.txt'):
    lost = [k.strip() for k in open('build/compile-keep.txt') if k.strip() and SRC + '/' + k.strip() in excluded]
    if lost:
        print('fell out of the build:', *lost, sep='\n  ')
