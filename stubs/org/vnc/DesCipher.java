// Stand-in for the DES cipher of VNC (no registry serves org.vnc): encrypts one 8-byte block with
// the key handed in, through javax.crypto DES/ECB/NoPadding. As in VNC's DES, the bits of each key
// byte are taken in reverse order.
package org.vnc;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {
    private final Cipher cipher;

    public DesCipher(byte[] key) throws Exception {
        byte[] vnckey = new byte[8];
        for (int i = 0; i < 8; i++)
            vnckey[i] = (byte) (Integer.reverse(key[i] & 0xFF) >>> 24);
        cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(vnckey, "DES"));
    }

    public void encrypt(byte[] in, int inOff, byte[] out, int outOff) throws Exception {
        cipher.doFinal(in, inOff, 8, out, outOff);
    }
}
