#!/usr/bin/env bash
# Stand-in for a sound card (speakers and line-in), for machines that have none.
# Starts PulseAudio with one null sink: what plays on it comes back on its monitor, the
# default source, which Java Sound opens as the line-in through ALSA's default device.
pulseaudio --check 2>/dev/null && exit 0
pulseaudio -D -n --exit-idle-time=-1 \
  --load="module-null-sink sink_name=speakers" --load=module-native-protocol-unix
