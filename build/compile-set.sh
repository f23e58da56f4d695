#!/usr/bin/env bash
# Copies src/main/java and src/test/java into target/compile-src and target/compile-test-src less the paths (files
# or folders, relative to those roots) listed in build/not-yet-built.txt: first-commit files that cannot compile yet,
# and the tests of them. The README says why for each group.
set -euo pipefail
rm -rf target/compile-src target/compile-test-src; mkdir -p target stubs src/test/java
cp -r src/main/java target/compile-src; cp -r src/test/java target/compile-test-src
{ grep -v '^\s*\(#\|$\)' build/not-yet-built.txt || true; } | while read -r p; do
  rm -rf "target/compile-src/$p" "target/compile-test-src/$p"
done
