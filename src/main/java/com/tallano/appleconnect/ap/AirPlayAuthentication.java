/*
 * Sets up an encrypted control channel with an AirPlay receiver without a PIN, and probes whether
 * a receiver accepts screen mirroring. withoutPin runs a two-step pair-setup over the caller's
 * Rtsp connection and, on success, switches that same connection to encryption. checkScreen first
 * sends a throwaway screen SETUP on one connection and tears it down, then runs withoutPin on a
 * fresh connection. Failures that look like an authentication demand surface as PinRequired, so
 * callers can tell a PIN prompt apart from other I/O errors.
 */
package com.tallano.appleconnect.ap;

import com.tallano.appleconnect.UiText;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Negotiates transport encryption without a PIN.
 * Receivers that ask for a PIN are reported with {@link PinRequired}.
 */
public final class AirPlayAuthentication {
  /**
   * Extends IOException so it passes through every IOException signature here. Callers must catch
   * it before any general IOException handler.
   */
  public static final class PinRequired extends IOException {
    public PinRequired(String message) { super(message); }
  }

  private AirPlayAuthentication() {}

  public static byte[] withoutPin(Rtsp rtsp) throws IOException {
    Map<String, String> headers = new LinkedHashMap<>();
    headers.put("User-Agent", "AirPlay/320.20");
    headers.put("Connection", "keep-alive");
    headers.put("X-Apple-HKP", "4");
    // Allows up to three rounds, and only a failed proof step starts another round. Authentication
    // codes and other non-200 replies to the first POST end the method at once.
    for (int attempt = 0; attempt < 3; attempt++) {
      Rtsp.Response start = rtsp.request("POST", "/pair-setup", "HTTP/1.1",
          headers, "application/octet-stream",
          Crypto.tlv(0, new byte[]{0}, 6, new byte[]{1}, 19, new byte[]{0x10}));
      if (requiresAuthentication(start.code)) {
        throw new PinRequired("Receiver requests authentication (" + start.code + ")");
      }
      if (start.code != 200) {
        throw new IOException("Automatic connection negotiation returned " + start.code);
      }
      Map<Integer, byte[]> offer = Crypto.readTlv(start.body);
      byte[] error = offer.get(7);
      // Error value 2 under tag 7 is treated as a PIN demand rather than as a plain failure.
      if (error != null && error.length > 0 && error[0] == 2) {
        throw new PinRequired("Receiver rejected automatic authentication");
      }
      byte[] salt = offer.get(2);
      byte[] pk = offer.get(3);
      if (pk == null || salt == null) {
        throw new IOException("Receiver did not offer automatic authentication");
      }
      Crypto.Srp srp = new Crypto.Srp("Pair-Setup", "3939", salt, pk);
      Rtsp.Response verify = rtsp.request("POST", "/pair-setup", "HTTP/1.1", headers,
          "application/octet-stream", Crypto.tlv(6, new byte[]{3},
              3, srp.publicKey, 4, srp.proof));
      if (requiresAuthentication(verify.code)) {
        throw new PinRequired("Receiver requests authentication (" + verify.code + ")");
      }
      Map<Integer, byte[]> proof = Crypto.readTlv(verify.body);
      // A non-200 status, any error tag, or a server proof that fails SRP verification starts the
      // next round instead of throwing.
      if (verify.code != 200 || proof.get(7) != null
          || !srp.verifyServer(proof.get(4))) continue;
      // Both keys come from the SRP session key through one salt and two info labels, with the
      // write key passed first. Encryption is enabled only after the server proof passes, so every
      // later request on this connection is encrypted.
      rtsp.enableEncryption(
          Crypto.hkdf("Control-Salt", "Control-Write-Encryption-Key", srp.sessionKey),
          Crypto.hkdf("Control-Salt", "Control-Read-Encryption-Key", srp.sessionKey));
      return srp.sessionKey;
    }
    throw new IOException("Automatic authentication did not complete");
  }

  public static boolean requiresAuthentication(int code) {
    return code == 401 || code == 403 || code == 470;
  }

  /** Tries a direct screen SETUP, then the automatic negotiation. */
  public static void checkScreen(Receiver receiver) throws IOException {
    // The socket is bound only so its local port can be advertised as timingPort. It is never read
    // and is closed in finally.
    DatagramSocket timing = new DatagramSocket();
    Rtsp rtsp = null;
    int setupCode;
    try {
      rtsp = new Rtsp(receiver.host, receiver.port, 5000);
      Map<String, Object> setup = new LinkedHashMap<>();
      setup.put("deviceID", "02:AD:D5:10:20:30");
      setup.put("sessionUUID", UUID.randomUUID().toString());
      setup.put("name", UiText.appName());
      setup.put("model", "iPhone14,3");
      setup.put("isScreenMirroringSession", true);
      setup.put("timingProtocol", receiver.isAirPlay2() ? "PTP" : "NTP");
      setup.put("timingPort", (long) timing.getLocalPort());
      Map<String, Object> peer = new LinkedHashMap<>();
      peer.put("ID", UUID.randomUUID().toString());
      peer.put("SupportsClockPortMatchingOverride", true);
      peer.put("DeviceType", 0L);
      peer.put("Addresses", Collections.singletonList(rtsp.localIp()));
      setup.put("timingPeerInfo", peer);
      setup.put("timingPeerList", Collections.singletonList(peer));
      setup.put("sourceVersion", "980.71.1");
      Map<String, String> headers = new LinkedHashMap<>();
      headers.put("User-Agent", "AirPlay/320.20");
      Rtsp.Response setupResponse = rtsp.request("SETUP", "rtsp://" + receiver.host + "/1",
          "RTSP/1.0", headers, "application/x-apple-binary-plist", BPlist.write(setup));
      setupCode = setupResponse.code;
      AirPlaySession.log.d(receiver.name + " direct screen SETUP=" + setupCode);
      // A 200 means a session was actually created, so it is torn down, echoing the Session header
      // when the receiver sent one.
      if (setupCode == 200) {
        Map<String, String> teardown = new LinkedHashMap<>(headers);
        String session = setupResponse.header("Session");
        if (session != null) teardown.put("Session", session);
        rtsp.request("TEARDOWN", "rtsp://" + receiver.host + "/1", "RTSP/1.0",
            teardown, null, null);
      }
    } finally {
      if (rtsp != null) rtsp.close();
      timing.close();
    }
    // Negotiation needs a new connection because the probe connection is closed above. The method
    // returns normally only if withoutPin completes, whatever the SETUP code was.
    Rtsp negotiation = new Rtsp(receiver.host, receiver.port, 5000);
    try {
      withoutPin(negotiation);
    } catch (IOException error) {
      // PinRequired is itself an IOException, so it also lands here. An authentication code from
      // SETUP also turns any negotiation failure into PinRequired: for example, SETUP 403 followed
      // by a timeout still reads as a PIN request.
      if (error instanceof PinRequired || requiresAuthentication(setupCode)) {
        throw new PinRequired("Receiver requests pairing after direct connection");
      }
      throw new IOException("Direct screen SETUP returned " + setupCode
          + "; automatic negotiation did not complete. This is not a PIN request.",
          error);
    } finally {
      negotiation.close();
    }
  }
}
