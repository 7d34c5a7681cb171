#!/usr/bin/env bash
# Builds the provider and runs it in Keycloak 26.7.4 (start-dev, admin/admin on http://localhost:8080),
# beside the captcha service's stand-in from stubs/ on http://localhost:$TRUSTCAPTCHA_PORT.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${TRUSTCAPTCHA_PORT:-8090}
SITE_KEY=${SITE_KEY:-site-key}
SECRET_KEY=${SECRET_KEY:-secret-key}
KC=target/keycloak-26.7.4

mvn -q package -DskipTests
if [ ! -d $KC ]; then
  mvn -q dependency:copy -Dartifact=org.keycloak:keycloak-quarkus-dist:26.7.4:tar.gz -DoutputDirectory=target
  tar -xzf target/keycloak-quarkus-dist-26.7.4.tar.gz -C target
fi
# The jar carries the Kotlin standard library, which Keycloak lacks.
cp target/trustcaptcha-keycloak-1.0.0.jar $KC/providers/

java stubs/TrustCaptchaApi.java "$PORT" "$SITE_KEY" "$SECRET_KEY" &
STAND_IN=$!
trap 'kill $STAND_IN' EXIT
KC_BOOTSTRAP_ADMIN_USERNAME=admin KC_BOOTSTRAP_ADMIN_PASSWORD=admin \
  JAVA_OPTS_APPEND="-Dtrustcaptcha.api-url=http://localhost:$PORT" $KC/bin/kc.sh start-dev
