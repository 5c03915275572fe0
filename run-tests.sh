#!/usr/bin/env bash
# Builds the app and runs its tests: installs Debian's aapt if missing, picks Temurin 25 (x86 or Arm),
# and runs Maven, which starts the stub chat server beside the tests and ends it after them.
set -euo pipefail
cd "$(dirname "$0")"
bash build/setup-debian.sh
export JAVA_HOME=$(echo /usr/lib/jvm/temurin-25-jdk-*)
[ -x "$JAVA_HOME/bin/java" ] || { echo "run-tests: no Temurin 25 JDK under /usr/lib/jvm" >&2; exit 1; }
exec mvn -B test "$@"
