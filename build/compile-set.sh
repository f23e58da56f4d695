#!/usr/bin/env bash
# Copies src/main/java into target/compile-src less the paths (files or folders, relative to src/main/java)
# listed in build/not-yet-built.txt: first-commit files that cannot compile yet. The README says why for each group.
set -euo pipefail
rm -rf target/compile-src; mkdir -p target stubs; cp -r src/main/java target/compile-src
{ grep -v '^\s*\(#\|$\)' build/not-yet-built.txt || true; } | while read -r p; do rm -rf "target/compile-src/$p"; done
