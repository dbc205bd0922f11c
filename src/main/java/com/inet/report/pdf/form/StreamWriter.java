/*
 * Writes the end of a stream object's dictionary and then its body. Data is optionally
 * Flate-compressed, with the filter entry written first, and then optionally encrypted under the
 * object number. After that come the length entry, the dictionary end and the data between the
 * stream markers. Compression must come before encryption, and the length is taken from the final
 * bytes.
 */
package com.inet.report.pdf.form;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.encrypt.PdfEncryptor;
import com.inet.report.pdf.image.FlateCompressor;
import com.inet.report.pdf.objects.PdfConstants;

public class StreamWriter {

    public static void writeStream(OutputBuffer out, byte[] data, boolean compress, PdfEncryptor encryptor, int objNum) {
        if (compress) {
            out.write(PdfConstants.FLATE_FILTER);
            data = FlateCompressor.compress(data);
        }
        // An object number of 0 skips encryption even when an encryptor is given.
        if (encryptor != null && objNum != 0) {
            encryptor.setObjectIds(objNum, 0);
            data = encryptor.encrypt(data).toByteArray();
        }
        out.write(PdfConstants.LENGTH_KEY);
        // Empty data is swapped for PdfConstants.IN_USE_FLAG before the length is written, so the
        // length matches the bytes that follow.
        if (data.length == 0) {
            data = PdfConstants.IN_USE_FLAG;
        }
        out.writeIntAsString(data.length);
        out.write('\n');
        out.write(PdfConstants.DICT_END);
        out.write(PdfConstants.STREAM_START);
        out.write(data);
        out.write(PdfConstants.STREAM_END);
    }

}
