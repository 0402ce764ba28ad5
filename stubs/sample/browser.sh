#!/bin/sh
# The browser of the host stand-in's sample: records the address instead of opening a browser.
echo "$1" >> "${STANDIN_BROWSER_LOG:-target/standin/browser.log}"
