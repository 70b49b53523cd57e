/*
 * Packs a workout session's stats JSON and its GPS track file into one private app file, and
 * unpacks such bytes back into two files. The packed layout is a 32-byte header, the JSON text
 * padded with spaces to a multiple of 32 bytes, the raw GPS bytes, and a 16-byte MD5 of everything
 * before it. packForCloudStorage streams all sections through a DigestOutputStream so the digest
 * can be appended last. unpackFromCloudStorage checks the tag, version, lengths and MD5 before
 * writing any output, then writes the JSON section with its guid replaced by updateWorkoutGuid,
 * and the GPS section, to the named files.
 */
package app.content;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.WorkoutSession;

/**
 * Bundles the stats JSON and the GPS track of a <code>WorkoutSession</code> into
 * one single file for cloud storage, and unpacks such a file again.
 */
public class CloudWorkoutFileHelper
{
    private static final String TAG = "CloudWorkoutFileHelper";

    /**
     * Four ASCII bytes written first and compared on unpack; its length also sizes the tag read
     * buffer and HEADER_LENGTH.
     */
    private static final String FILE_TAG = "ARWF";
    /**
     * Unpacking rejects any file whose version field differs from this exact value.
     */
    private static final int FILE_VERSION = 0x10000;
    /**
     * 4 tag bytes plus 28: five 4-byte ints (version, total, header, JSON and GPS lengths) and 8
     * reserved zero bytes, giving 32; it is also the JSON section's offset.
     */
    private static final int HEADER_LENGTH = (FILE_TAG.length() + 28);

    /**
     * Returns false on a null session, a null JSON conversion, a track over the int range, or any
     * checked I/O, JSON or digest exception; true once the file is fully written and closed.
     */
    public static boolean packForCloudStorage(Context context,
                                              String outputFileName,
                                              WorkoutSession session)
    {
        if (session == null) {
            return false;
        }

        try {
            JSONObject json = session.getStats().toJson();
            if (json == null) {
                Log.e(TAG, "packForCloudStorage json conversion failed");
                return false;
            }

            // Indented JSON as UTF-8; its byte count, not its character count, feeds the length
            // fields.
            byte[] jsonData = json.toString(4).getBytes("UTF-8");
            final int JSON_EXTRA_PADDING = 2 * 16;
            // Rounds the JSON size up to a multiple of 32: 100 bytes gives (131 / 32) * 32 = 128,
            // so 28 bytes of padding; 128 bytes gives 0; an empty array gives 0.
            final int jsonPadding = ((jsonData.length + JSON_EXTRA_PADDING - 1) / JSON_EXTRA_PADDING * JSON_EXTRA_PADDING) -
                    jsonData.length;

            int gpsFileLength = 0;
            {
                // A missing track file leaves gpsFileLength at 0, so the GPS section is empty
                // rather than an error.
                File file = context.getFileStreamPath(session.getTrack().getFileName());
                if (file.exists()) {
                    long length = file.length();
                    // The length fields are 4-byte ints, so a track that cannot fit one aborts the
                    // pack.
                    if (length >= Integer.MAX_VALUE) {
                        Log.e(TAG, "GPS file is too large " + length);
                        return false;
                    } else {
                        gpsFileLength = (int) length;
                    }
                }
            }

            FileOutputStream fileOut = null;
            DataOutputStream fileDataOutputStream = null;
            DigestOutputStream dos = null;
            FileInputStream gpsDataInputStream = null;
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");

                fileOut = context.openFileOutput(outputFileName, Context.MODE_PRIVATE);
                dos = new DigestOutputStream(fileOut, md5);
                fileDataOutputStream = new DataOutputStream(dos);

                // 1. Write file tag and total length
                fileDataOutputStream.writeBytes(FILE_TAG);
                fileDataOutputStream.writeInt(FILE_VERSION);

                // Counts every byte the file will hold, the MD5 included: 32 + 128 + 500 + 16 =
                // 676 for 100 JSON bytes and a 500-byte track.
                final int totalLength = HEADER_LENGTH + jsonData.length + jsonPadding + gpsFileLength + 16; // 16 for md5
                fileDataOutputStream.writeInt(totalLength);

                // Written as the JSON section's start offset; unpacking requires it to equal
                // HEADER_LENGTH.
                fileDataOutputStream.writeInt(HEADER_LENGTH);
                fileDataOutputStream.writeInt(jsonData.length + jsonPadding);
                fileDataOutputStream.writeInt(gpsFileLength);

                // These 8 zero bytes complete the 32-byte header; unpacking reads past them
                // without checking them.
                byte zeroByte = 0;
                byte[] checkSum = new byte[8];
                Arrays.fill(checkSum, zeroByte);
                fileDataOutputStream.write(checkSum);

                // 3. Write JSON text
                fileDataOutputStream.write(jsonData);
                // Spaces rather than zeros, so the padded JSON section stays whitespace after the
                // text.
                if (jsonPadding > 0) {
                    final byte[] padding = new byte[jsonPadding];
                    Arrays.fill(padding, (byte) 0x20);
                    fileDataOutputStream.write(padding);
                }

                // 4. Write GPS Data
                if (gpsFileLength > 0) {
                    gpsDataInputStream = context.openFileInput(session.getTrack().getFileName());
                    int readLength;
                    byte[] buffer = new byte[1024];
                    // Copies until read returns -1; every byte goes through the digest stream, so
                    // the MD5 covers the track.
                    while ((readLength = gpsDataInputStream.read(buffer)) >= 0) {
                        fileDataOutputStream.write(buffer, 0, readLength);
                    }
                }

                // Digests everything written so far and appends the 16 bytes raw, straight after
                // the GPS data.
                fileDataOutputStream.write(md5.digest());
            } finally {
                if (fileOut != null) {
                    fileOut.close();
                }

                if (fileDataOutputStream != null) {
                    fileDataOutputStream.close();
                }

                if (gpsDataInputStream != null) {
                    gpsDataInputStream.close();
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "packForCloudStorage failed", e);
            return false;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "packForCloudStorage failed", e);
            return false;
        } catch (IOException e) {
            Log.e(TAG, "packForCloudStorage failed", e);
            return false;
        } catch (JSONException e) {
            Log.e(TAG, "packForCloudStorage failed", e);
            return false;
        }

        return true;
    }

    /**
     * Returns nothing: checked I/O and digest exceptions are only logged, while every validation
     * failure throws a RuntimeException that passes out to the caller after the finally block
     * closes the streams.
     */
    public static void unpackFromCloudStorage(Context context,
                                              byte[] data,
                                              String jsonFileName,
                                              String gpsFileName,
                                              String workoutGuid) {
        ByteArrayInputStream byteArrayInputStream = null;
        DigestInputStream digistInputStream = null;
        DataInputStream dataInputStream = null;

        FileOutputStream fileOutputStream = null;
        DataOutputStream dataOutputStream = null;

        FileOutputStream fileGpsOutputStream = null;
        DataOutputStream dataGpsOutputStream = null;

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // The whole array must be exactly one packed file; the total length field is compared
            // with this.
            int maxLength = data.length;
            byteArrayInputStream = new ByteArrayInputStream(data);
            digistInputStream = new DigestInputStream(byteArrayInputStream, md5);
            dataInputStream = new DataInputStream(digistInputStream);

            // A short read or a differing tag both reject the data before any length is trusted.
            byte[] tagBytes = new byte[FILE_TAG.length()];
            int readLength = dataInputStream.read(tagBytes);
            if (readLength < FILE_TAG.length() ||
                !new String(tagBytes).equals(FILE_TAG)) {
                throw new RuntimeException("Invalid header tag");
            }

            final int version = dataInputStream.readInt();
            final int totalLength = dataInputStream.readInt();
            final int headerLength = dataInputStream.readInt();
            final int jsonLength = dataInputStream.readInt();
            final int gpsLength = dataInputStream.readInt();

            if (version != FILE_VERSION) {
                throw new RuntimeException("Incompatible header version " + version + " (expected " + FILE_VERSION + ")");
            }

            // Checked before the per-section sums, so trailing or missing bytes fail early.
            if (totalLength != maxLength) {
                throw new RuntimeException("Total length mismatch");
            }

            if (headerLength != HEADER_LENGTH) {
                throw new RuntimeException("Header length mismatch");
            }

            // Negative section lengths are refused so the offsets used to copy sections below stay
            // inside the array.
            if (jsonLength < 0 || gpsLength < 0) {
                throw new RuntimeException("Invalid section length");
            }

            // Widened to long so header + JSON + GPS + 16 cannot wrap around and match by
            // accident.
            if ((long) totalLength != (long) headerLength + jsonLength + gpsLength + 16) {
                throw new RuntimeException("Total length mismatch");
            }

            // The tag and five header ints (headerLength - 8 bytes) are already read;
            // read the rest through the digest stream up to the trailing MD5
            int left = totalLength - headerLength + 8 - 16;
            byte[] buffer = new byte[1024];
            // For the 676-byte example, left = 676 - 32 + 8 - 16 = 636, the 8 reserved bytes plus
            // 128 JSON bytes plus 500 GPS bytes; reads may return fewer bytes than asked, hence
            // the loop.
            while (left > 0) {
                readLength = dataInputStream.read(buffer, 0, Math.min(left, buffer.length));
                if (readLength == -1) {
                    throw new RuntimeException("Unexpected end of stream");
                }
                left -= readLength;
            }

            // Taken before the stored checksum is read, so those 16 bytes stay out of the digest
            // they are compared with.
            byte[] checkSum = md5.digest();
            byte[] dataChecksum = new byte[16];
            readLength = dataInputStream.read(dataChecksum);
            if (readLength < dataChecksum.length ||
                !Arrays.equals(checkSum, dataChecksum)) {
                throw new RuntimeException("Integrity check mismatch");
            }

            // Output files are opened only after the MD5 matches, so corrupt input creates no
            // files; an empty section creates no file.
            if (jsonLength > 0) {
                fileOutputStream = context.openFileOutput(jsonFileName, Context.MODE_PRIVATE);
                dataOutputStream = new DataOutputStream(fileOutputStream);
                // Includes the trailing space padding, which survives unless updateWorkoutGuid
                // re-serialises the JSON.
                byte[] tempData = copyRange(data, headerLength, jsonLength);
                tempData = updateWorkoutGuid(tempData, workoutGuid);
                dataOutputStream.write(tempData, 0, tempData.length);
            }

            // The GPS section starts right after the padded JSON and is written straight from the
            // input array.
            if (gpsLength > 0) {
                fileGpsOutputStream = context.openFileOutput(gpsFileName, Context.MODE_PRIVATE);
                dataGpsOutputStream = new DataOutputStream(fileGpsOutputStream);
                dataGpsOutputStream.write(data, headerLength + jsonLength, gpsLength);
            }
        } catch (IOException e) {
            Log.e(TAG, "unpackFromCloudStorage failed", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "unpackFromCloudStorage failed", e);
        } finally {

            // Closes inputs, then outputs; an IOException here is logged and stops the remaining
            // closes.
            try {
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }

                if (digistInputStream != null) {
                    digistInputStream.close();
                }

                if (dataInputStream != null) {
                    dataInputStream.close();
                }

                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }

                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }

                if (fileGpsOutputStream != null) {
                    fileGpsOutputStream.close();
                }

                if (dataGpsOutputStream != null) {
                    dataGpsOutputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "unpackFromCloudStorage failed", e);
            }
        }
    }

    /**
     * Both branches return a new array holding data[offset, offset + length); Arrays.copyOfRange
     * exists only from Gingerbread on.
     */
    private static byte[] copyRange(byte[] data, int offset, int length) {
        byte[] result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            result = Arrays.copyOfRange(data, offset, offset + length);
        } else {
            result = new byte[length];
            System.arraycopy(data, offset, result, 0, length);
        }

        return result;
    }

    /**
     * Returns the input bytes unchanged when the guid is empty, the data is null or empty, the
     * stored guid already matches, or the text isn't valid JSON; otherwise returns newly
     * serialised JSON with the new guid and without the space padding.
     */
    private static byte[] updateWorkoutGuid(byte[] workoutData, String newGuid) {
        if (TextUtils.isEmpty(newGuid) || workoutData == null || workoutData.length == 0) {
            return workoutData;
        }

        String oldText = new String(workoutData);

        try {
            JSONObject json = new JSONObject(oldText);
            // A missing guid reads as the empty string, which never equals newGuid because empty
            // guids returned above.
            String oldGuid = json.optString("guid", "");
            if (newGuid.equals(oldGuid)) {
                return workoutData;
            }

            json.put("guid", newGuid);
            workoutData = json.toString(4).getBytes();
        } catch (JSONException e) {
            Log.e(TAG, "update workout guid", e);
        }

        return workoutData;
    }
}
