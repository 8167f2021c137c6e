/*
 * Hosts a drawing view, Llenc, inside the llencFirma frame. Touches add strokes to an offscreen
 * bitmap, and the view copies that bitmap to the screen on each redraw. Erase clears the bitmap,
 * cancel ends with RESULT_CANCELED, and confirm compresses the bitmap, transparent background
 * included.
 */
package com.torvalio.fitxatges_app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;

/**
 * A finger draws the signature in black on a transparent bitmap; confirming returns it as PNG
 * bytes in the "Firma" extra.
 */
public class ActivitySignature extends AppCompatActivity {

    Llenc llenc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        llenc = new Llenc(this);
        ((FrameLayout) findViewById(R.id.llencFirma)).addView(llenc);

        findViewById(R.id.btnEsborrar).setOnClickListener(v -> llenc.esborrar());
        findViewById(R.id.btnCancelar).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.btnConfirmar).setOnClickListener(v -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the output.
            llenc.firma.compress(Bitmap.CompressFormat.PNG, 100, png);
            setResult(RESULT_OK, new Intent().putExtra("Firma", png.toByteArray()));
            finish();
        });
    }

    /**
     * Strokes live in the firma bitmap, not in the screen canvas, so they survive every later
     * redraw of the view.
     */
    static class Llenc extends View {
        /**
         * The field is package-visible so the activity can compress it. It is replaced by a new,
         * empty bitmap each time the view's size changes.
         */
        Bitmap firma;
        private Canvas canvasFirma;
        private final Path traca = new Path();
        private final Paint pinzell = new Paint(Paint.ANTI_ALIAS_FLAG);

        Llenc(Context context) {
            super(context);
            pinzell.setColor(Color.BLACK);
            pinzell.setStyle(Paint.Style.STROKE);
            pinzell.setStrokeWidth(6f);
            pinzell.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Math.max keeps both sides at least 1 pixel, because createBitmap rejects a zero
            // width or height. A resize drops whatever was drawn before.
            firma = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
            canvasFirma = new Canvas(firma);
        }

        void esborrar() {
            // Only the bitmap needs clearing: the path is already empty between strokes because
            // ACTION_UP resets it.
            firma.eraseColor(Color.TRANSPARENT);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // getAction is used, not getActionMasked, so second-finger events carry a pointer
            // index, fall to the default branch and are not consumed.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    traca.moveTo(event.getX(), event.getY());
                    // Returning true on ACTION_DOWN is what makes the view receive the MOVE and UP
                    // events that follow.
                    return true;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    traca.lineTo(event.getX(), event.getY());
                    // The whole path since ACTION_DOWN is drawn again onto the bitmap at every
                    // move, extended by the newest point.
                    canvasFirma.drawPath(traca, pinzell);
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        traca.reset();
                    invalidate();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(firma, 0, 0, null);
        }
    }
}
