package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the OpenVPN engine's .ovpn parser: the engine (a device-level VPN) can't run
 * here. It reads one directive a line, skips '#' and ';' comment lines and inline blocks such as
 * {@code <ca> ... </ca>}, and keeps only the remote's host and port for OpenVPNService.
 */
public class ConfigParser {
  public static class ConfigParseError extends Exception {
    public ConfigParseError(String message) {
      super(message);
    }
  }

  // Directive -> its words, first occurrence only.
  private final Map<String, String[]> options = new HashMap<>();

  public void parseConfig(Reader reader) throws IOException {
    BufferedReader in = new BufferedReader(reader);
    String block = null;
    String line;
    while ((line = in.readLine()) != null) {
      line = line.trim();
      if (block != null) {
        if (line.equals("</" + block + ">")) block = null;
      } else if (line.startsWith("<") && line.endsWith(">")) {
        block = line.substring(1, line.length() - 1);
      } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
        String[] words = line.split("\\s+");
        options.putIfAbsent(words[0], words);
      }
    }
  }

  public VpnProfile convertProfile() throws ConfigParseError {
    String[] remote = options.get("remote");
    if (remote == null || remote.length < 2) throw new ConfigParseError("no remote in config");
    VpnProfile profile = new VpnProfile();
    profile.mServerName = remote[1];
    try {
      profile.mServerPort = remote.length > 2 ? Integer.parseInt(remote[2]) : 1194;
    } catch (NumberFormatException e) {
      throw new ConfigParseError("bad port: " + remote[2]);
    }
    return profile;
  }
}
