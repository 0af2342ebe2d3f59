package com.github.sumimakito.awesomeqr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the QR renderer library (not served here). It encodes the contents with zxing core
 * (served) and draws the code as dark dots on white, with the logo in the middle.
 */
public class AwesomeQRCode {

    public interface Callback {
        void onRendered(Renderer renderer, Bitmap bitmap);

        void onError(Renderer renderer, Exception e);
    }

    public static class Renderer {
        private String contents;
        private int size = 800;
        private int margin = 20;
        private float logoScale = 0.2f;
        private float dotScale = 1f;
        private Bitmap logo;

        public Renderer contents(String contents) {
            this.contents = contents;
            return this;
        }

        public Renderer size(int size) {
            this.size = size;
            return this;
        }

        public Renderer margin(int margin) {
            this.margin = margin;
            return this;
        }

        public Renderer logoScale(float logoScale) {
            this.logoScale = logoScale;
            return this;
        }

        public Renderer dotScale(float dotScale) {
            this.dotScale = dotScale;
            return this;
        }

        public Renderer logo(Bitmap logo) {
            this.logo = logo;
            return this;
        }

        /**
         * Encodes at once (a text that cannot be encoded throws here) and draws the bitmap on a
         * background thread, which then calls back.
         */
        public void renderAsync(final Callback callback) throws WriterException {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 0);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            final BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, 0, 0, hints);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onRendered(Renderer.this, draw(matrix));
                    } catch (Exception e) {
                        callback.onError(Renderer.this, e);
                    }
                }
            }).start();
        }

        private Bitmap draw(BitMatrix matrix) {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            float module = (size - 2f * margin) / matrix.getWidth();
            float inset = module * (1f - dotScale) / 2f;
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (!matrix.get(x, y)) continue;
                    float left = margin + x * module, top = margin + y * module;
                    canvas.drawRect(left + inset, top + inset, left + module - inset, top + module - inset, paint);
                }
            }
            if (logo != null) {
                int side = (int) (size * logoScale), start = (size - side) / 2;
                canvas.drawBitmap(logo, null, new Rect(start, start, start + side, start + side), null);
            }
            return bitmap;
        }
    }
}
