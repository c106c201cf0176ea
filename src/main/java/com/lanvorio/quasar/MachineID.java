/*
 * Produces a machine identifier for licensing. main picks an OS-specific reader that runs a system
 * tool and scans its output for a hardware serial or UUID. It then RSA-encrypts that string with
 * the embedded public key and prints it Base64-encoded between BEGIN and END marker lines. Each
 * reader starts the process, closes its stdin, scans stdout for a marker, and throws a
 * RuntimeException if the marker never appears.
 */
package com.lanvorio.quasar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.SystemUtils;

public class MachineID {
    /**
     * Base64 text of an X.509 SubjectPublicKeyInfo structure, as parsed in main; splitting it
     * across concatenated literals does not change the value.
     */
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtoUg2/qnaSX5+Sru/IKTK" +
                    "81FxasQV3FFLguPOi6fb8hjoJC8eFDa2NrIAvUg/rJm1ER8+CocblTnvqXDH6" +
                    "l99/hm1JjifyiLWiVJQbQ4ihy4CZoSqPUxS0ay9ftMyejALTgzkOGflS9FMVo" +
                    "Q3cY0dW3IEdrqumwANJC5wRCRPRzSTYKyl9ijQ3AHbNcAsZApbM7S/GwtW2JS" +
                    "V5pP7STCuARktwpGArBK8wwS+vKobLEKpSAOhjY8S/nw6CMrE1BDMKYzhOj+A" +
                    "v7gflG/X+VV8MxkTQncYXijBJ292Xkx06hoCuqhAMC3t1/J8ugc1/+VHHTInV" +
                    "zZN+KxvOmvjL+lxwIDAQAB";

    // Reads the hardware identifier of this machine, encrypts it with the public key
    // and prints it Base64-encoded in lines of 100 characters.
    public static void main(String... args) {
        // With no arguments a Console is constructed first; any argument skips that step and only
        // the ID is produced.
        if(0 == args.length) {new Console();}

        try {
            byte[] keyBytes = DatatypeConverter.parseBase64Binary(PUBLIC_KEY);
            X509EncodedKeySpec spec = new X509EncodedKeySpec( keyBytes );
            KeyFactory kf = KeyFactory.getInstance( "RSA" );
            PublicKey publicKey = kf.generatePublic( spec );
            try {
                String machineSerial = null;
                // The checks are independent ifs rather than else-if, but at most one flag is true
                // on a given platform, so only one reader runs; on other systems none runs and
                // machineSerial stays null.
                if (SystemUtils.IS_OS_WINDOWS) {
                    machineSerial = readWindowsBiosSerial();
                }
                if (SystemUtils.IS_OS_LINUX) {
                    machineSerial = readLinuxSystemUuid();
                }
                if (SystemUtils.IS_OS_MAC_OSX) {
                    machineSerial = readMacHardwareUuid();
                }
                // "RSA" alone selects the provider's default mode and padding, which for the
                // standard JDK provider is PKCS#1 v1.5; that padding is randomized, so two runs on
                // one machine print different text for the same serial.
                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                // getBytes uses the platform default charset, so the encrypted bytes of a
                // non-ASCII serial depend on that setting.
                String encoded = DatatypeConverter.printBase64Binary(cipher.doFinal(machineSerial.getBytes()));
                // The regex adds a newline after each full run of 100 characters, so a
                // 250-character string becomes lines of 100, 100 and 50. When the length is an
                // exact multiple of 100, the added newline and the explicit one leave a blank line
                // before the END marker.
                System.out.println("-----BEGIN MACHINE ID-----\n" + encoded.replaceAll("(.{100})", "$1\n") + "\n-----END MACHINE ID-----");
            } catch (GeneralSecurityException e) {
                System.err.println("Machine ID could not be created. Please contact support@licensing.example.");
                e.printStackTrace();
            }
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs system_profiler SPHardwareDataType and returns the text after the first "Hardware
     * UUID:" found on a line.
     */
    private static String readMacHardwareUuid() {
        Process process;
        String serial = null;
        Runtime rt = Runtime.getRuntime();
        try {
            process = rt.exec( new String[] { "/usr/sbin/system_profiler", "SPHardwareDataType" } );
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        }
        OutputStream stdin = process.getOutputStream();
        InputStream stdout = process.getInputStream();
        try {
            // Closing stdin signals end of input, so the child cannot block waiting to read.
            stdin.close();
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        }

        BufferedReader reader = new BufferedReader( new InputStreamReader( stdout ) );

        final String FIND_FOR = "Hardware UUID:";
        try {
            for ( String line; (line = reader.readLine()) != null; ) {
                int i = line.indexOf( FIND_FOR );
                if ( i != -1 ) {
                    // For "      Hardware UUID: ABC-123" the split gives ["      ", " ABC-123"],
                    // and trim yields "ABC-123".
                    serial = line.split( FIND_FOR )[1].trim();
                    break;
                }
            }
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        } finally {
            try {
                stdout.close();
            } catch ( IOException e ) {
                throw new RuntimeException( e );
            }
        }
        if ( serial != null ) {
            return serial;
        } else {
            throw new RuntimeException( "Cannot find computer SN" );
        }
    }


    /**
     * Same pattern as the macOS reader, using dmidecode -t system and the first line containing
     * "UUID:".
     */
    private static String readLinuxSystemUuid() {
        Process process;
        String uuid = null;
        Runtime rt = Runtime.getRuntime();
        try {
            process = rt.exec( new String[] { "dmidecode", "-t", "system" } );
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        }
        OutputStream stdin = process.getOutputStream();
        InputStream stdout = process.getInputStream();
        try {
            stdin.close();
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        }

        BufferedReader reader = new BufferedReader( new InputStreamReader( stdout ) );

        final String FIND_FOR = "UUID:";
        try {
            for ( String line; (line = reader.readLine()) != null; ) {
                int i = line.indexOf( FIND_FOR );
                if ( i != -1 ) {
                    uuid = line.split( FIND_FOR )[1].trim();
                    break;
                }
            }
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        } finally {
            try {
                stdout.close();
            } catch ( IOException e ) {
                throw new RuntimeException( e );
            }
        }
        if ( uuid != null ) {
            return uuid;
        } else {
            throw new RuntimeException( "Cannot find computer SN" );
        }
    }

    /**
     * Runs wmic bios get serialnumber and reads whitespace-separated tokens instead of lines.
     */
    private static String readWindowsBiosSerial() {
        Process process;
        String serial = null;
        Runtime rt = Runtime.getRuntime();
        try {
            process = rt.exec( new String[] { "wmic", "bios", "get", "serialnumber" } );
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        }
        OutputStream stdin = process.getOutputStream();
        InputStream stdout = process.getInputStream();
        try {
            stdin.close();
        } catch ( IOException e ) {
            throw new RuntimeException( e );
        }

        Scanner scanner = new Scanner( stdout );
        try {
            String word;
            for ( ; scanner.hasNext(); ) {
                // The header token "SerialNumber" is followed by the value, so the next token is
                // taken; a serial containing spaces yields only its first word.
                if ( "SerialNumber".equals( word = scanner.next() ) ) {
                    word = scanner.next();
                    serial = word.trim();
                    break;
                }
            }
        }
        finally {
            try {
                // Closing the Scanner also closes the stream it wraps; the following close on
                // stdout is the call that can throw IOException.
                scanner.close();
                stdout.close();
            } catch ( IOException e ) {
                throw new RuntimeException( e );
            }
        }
        if ( serial != null ) {
            return serial;
        } else {
            throw new RuntimeException( "Cannot find computer SN" );
        }
    }
}
