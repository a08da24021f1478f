package com.mirario.insititute.attest.server.core.utils;

import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Writes a QR code image straight to the HTTP response.
 */
public class QrCodeGenerator {

    /**
     * Encodes url as a width x height PNG and writes it to resp with content type image/png.
     */
    public static void getQrCodeWithUrl(String url, int width, int height, HttpServletResponse resp) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Without this hint ZXing encodes in ISO-8859-1, and non-ASCII characters in url would not
        // survive.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, width, height, hints);
        // Set before any bytes are written, while the header can still be sent.
        resp.setContentType("image/png");
        OutputStream outputStream = resp.getOutputStream();
        MatrixToImageWriter.writeToStream(bitMatrix, "PNG", outputStream);
        // Flushed but not closed; the container owns the response stream.
        outputStream.flush();
    }

}
