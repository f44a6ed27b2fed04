/*
 * Supplies the app's drawing and layout helpers: a colour palette, line icons drawn on a 24-unit
 * grid, a zoomable long-image preview, a crop preview, a decorative illustration and small
 * factories for layouts, text and backgrounds. LongImage maps between view pixels and a mark
 * coordinate space, given by the plan bounds, through imageRect, which drawing and every hit test
 * share. Callers set data through setMarks and setMosaics and assign the public callbacks. Which
 * callbacks are non-null, and whether a mosaic block size is set, decides how a touch is read. dp
 * converts density-independent sizes to pixels throughout.
 */
package com.elnobex.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

final class Visual {
    static final int PAPER = 0xFFF2F6EC;
    static final int INK = 0xFF17261B;
    static final int MUTED = 0xFF51674D;
    static final int GREEN = 0xFF397527;
    static final int LIME = 0xFFB0DE89;
    static final int BG = 0xFFE2EEDA;

    /**
     * Each value has its own case in Icon.onDraw.
     */
    enum Glyph { GUIDE, BACK, NEXT, DOWN, SCROLL, FRAMES, SEAM, SAVE, CROP, TEXT, MOSAIC, PALETTE, UNDO, LIBRARY, VIDEO, FILE, LOCK }

    /**
     * Receives the tap position as fractions of the image width and height, so 0..1 inside the
     * image.
     */
    interface PointAction { void run(float x, float y); }
    /**
     * Receives the mark index and the new top-left corner as fractions of the mark bounds, clamped
     * to 0..1.
     */
    interface MarkMove { void run(int index, float x, float y); }
    /**
     * The index is the selected mosaic index last given to setMosaics, which may be -1 when a new
     * rectangle was drawn.
     */
    interface MosaicChange { void run(int index, Stitch.Mosaic value); }

    /**
     * Hidden from accessibility so that the surrounding control carries the spoken label.
     */
    static class Icon extends View {
        private final Glyph glyph;
        private final int color;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(Context c, Glyph glyph, int color) {
            super(c);
            this.glyph = glyph;
            this.color = color;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Fits the 24-unit grid to the shorter side and centres it; a 48x36 px view gives
            // scale 1.5, a 36 px square and a horizontal inset of 6 px.
            float grid = 24f, scale = Math.min(getWidth(), getHeight()) / grid;
            canvas.save();
            canvas.translate((getWidth() - grid * scale) / 2f, (getHeight() - grid * scale) / 2f);
            canvas.scale(scale, scale);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // The width is in grid units, so strokes thicken with the icon size.
            paint.setStrokeWidth(1.55f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            switch (glyph) {
                case GUIDE -> {
                    line(canvas, 12, 7, 8, 4, 3, 4, 3, 17, 8, 17, 12, 20, 16, 17, 21, 17, 21, 4, 16, 4, 12, 7, 12, 19);
                    line(canvas, 6, 8, 8, 8, 9, 9);
                    line(canvas, 6, 12, 8, 12, 9, 13);
                    line(canvas, 17, 8, 17, 11);
                    // A segment only 0.1 units long, which the round cap draws as a dot.
                    line(canvas, 17, 14, 17, 14.1f);
                }
                case BACK -> line(canvas, 14, 6, 8, 12, 14, 18);
                case NEXT -> line(canvas, 9, 6, 15, 12, 9, 18);
                case DOWN -> line(canvas, 6, 9, 12, 15, 18, 9);
                case SCROLL -> { box(canvas, 4, 3, 14, 21, 2); line(canvas, 7, 8, 11, 8); line(canvas, 7, 12, 11, 12); line(canvas, 19, 7, 19, 17, 16.5f, 14.5f); line(canvas, 19, 17, 21.5f, 14.5f); }
                case FRAMES -> { box(canvas, 7, 7, 20, 20, 2); line(canvas, 4, 15, 4, 4, 15, 4); line(canvas, 9, 16, 12, 13, 15, 16, 17.5f, 13.5f); }
                // Draws short dashes starting at x = 8, 12 and 16 across the middle.
                case SEAM -> { box(canvas, 5, 3, 19, 21, 2); for (int x=8;x<17;x+=4) line(canvas, x, 12, x+1.5f, 12); }
                case SAVE -> { line(canvas, 12, 3, 12, 14, 8, 10); line(canvas, 12, 14, 16, 10); line(canvas, 4, 14, 4, 20, 20, 20, 20, 14); }
                case CROP -> { line(canvas, 7, 3, 7, 17, 21, 17); line(canvas, 3, 7, 17, 7, 17, 21); }
                case PALETTE -> { canvas.drawOval(3, 4, 21, 20, paint); canvas.drawCircle(8, 11, 1, paint); canvas.drawCircle(12, 8, 1, paint); canvas.drawCircle(16, 11, 1, paint); canvas.drawCircle(13, 16, 2, paint); }
                // Each cell is {x, y, size, alpha factor}; the factor scales the paint's alpha, so
                // with an opaque colour 0.62 gives round(255 × 0.62) = 158.
                case MOSAIC -> { Paint fill = new Paint(paint); fill.setStyle(Paint.Style.FILL); for (float[] cell : new float[][] {{3,3,8,1f},{3,13,8,.62f},{13,13,8,.86f},{13,3,3.5f,.6f},{17.5f,3,3.5f,.93f},{13,7.5f,3.5f,.93f},{17.5f,7.5f,3.5f,.42f}}) { fill.setAlpha(Math.round(paint.getAlpha()*cell[3])); canvas.drawRect(cell[0], cell[1], cell[0]+cell[2], cell[1]+cell[2], fill); } }
                case TEXT -> { line(canvas, 5, 6, 19, 6); line(canvas, 12, 6, 12, 19); line(canvas, 8, 19, 16, 19); }
                case UNDO -> { line(canvas, 10, 6, 5, 11, 10, 16); Path p=new Path(); p.moveTo(5,11); p.lineTo(15,11); p.cubicTo(22,11,22,20,15,20); canvas.drawPath(p,paint); }
                case LIBRARY -> { line(canvas, 3, 8, 12, 3, 21, 8, 12, 13, 3, 8); line(canvas, 3, 12, 12, 17, 21, 12); line(canvas, 3, 16, 12, 21, 21, 16); }
                case VIDEO -> { box(canvas, 3, 5, 21, 19, 3); line(canvas, 10, 9, 15, 12, 10, 15, 10, 9); }
                case FILE -> line(canvas, 4, 19, 4, 6, 10, 6, 12, 9, 20, 9, 20, 19, 4, 19);
                case LOCK -> { box(canvas, 6, 10, 18, 20, 2); canvas.drawArc(8,3,16,12,180,180,false,paint); line(canvas, 12, 14, 12, 16); }
            }
            canvas.restore();
        }
        /**
         * Arguments are x,y pairs: the first pair starts the path and each further pair adds a
         * straight segment; the path closes only when the last pair repeats the first.
         */
        private void line(Canvas c, float ... p) { Path path=new Path(); path.moveTo(p[0], p[1]); for(int i=2;i<p.length;i+=2) path.lineTo(p[i], p[i+1]); c.drawPath(path, paint); }
        private void box(Canvas c, float left, float top, float right, float bottom, float radius) { c.drawRoundRect(left,top,right,bottom,radius,radius,paint); }
    }

    /**
     * Scrollable, zoomable preview of a tall bitmap that also moves and selects marks, draws and
     * edits mosaic rectangles, samples pixel colours or reports tapped points, depending on which
     * callbacks and modes are set.
     */
    static final class LongImage extends View {
        private final Paint pixels = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final GestureDetector gesture; private final ScaleGestureDetector pinch; private Bitmap bitmap;
        /**
         * zoom stays within 1..4; xOffset and yOffset are pan distances in pixels, never negative;
         * dragX and dragY hold a pending mark move in mark units; a non-zero blockSize switches to
         * mosaic editing; corner is an even index into corners() or -1; -1 also means no selected
         * mark or mosaic.
         */
        private float zoom=1f, xOffset, yOffset, dragX, dragY; private List<Stitch.MarkPlacement> marks=Collections.emptyList(); private Rect markBounds=new Rect(); private final Paint markPaint=new Paint(Paint.ANTI_ALIAS_FLAG); private int selectedMark=-1, selectedMosaic=-1, blockSize; boolean stretchToFit; private List<Stitch.Mosaic> mosaics=Collections.emptyList(); private Stitch.MarkPlacement dragMark; private Stitch.Mosaic mosaicDraft, originalMosaic; private int corner=-1; private float startX, startY, panX, panY; private boolean twoFinger, mosaicDrawing;
        PointAction onPoint; MarkMove onMarkMove; IntConsumer onMarkSelect, onMosaicSelect; MosaicChange onMosaicChange; IntConsumer onSampleColor;
        LongImage(Context c, Bitmap value) { super(c); bitmap=value; setContentDescription("长图预览，可滚动与缩放"); setFocusable(true); setLayerType(LAYER_TYPE_SOFTWARE,null);
            // Marks can be picked up only in plain mark mode, with no mosaic editing, point or
            // colour callback; each new touch resets the pending drag offset.
            gesture=new GestureDetector(c, new GestureDetector.SimpleOnGestureListener(){ @Override public boolean onDown(MotionEvent e){dragMark=blockSize==0&&onPoint==null&&onSampleColor==null?hitMark(e.getX(),e.getY()):null; dragX=dragY=0; return true;} @Override public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy){
                if(pinch.isInProgress()) return true;
                // Converts the finger's total travel to mark units and clamps it so the mark stays
                // inside the bounds; the Math.min(0)/Math.max(0) terms keep zero allowed when a
                // mark already sticks out. Otherwise the scroll distances pan the view.
                if(dragMark!=null&&a!=null){ RectF r=imageRect(), mark=dragMark.rect(); selectedMark=dragMark.index(); dragX=Math.max(Math.min(0, markBounds.left-mark.left), Math.min(Math.max(0,markBounds.right-mark.right),(b.getX()-a.getX())*markBounds.width()/r.width())); dragY=Math.max(Math.min(0, markBounds.top-mark.top), Math.min(Math.max(0,markBounds.bottom-mark.bottom),(b.getY()-a.getY())*markBounds.height()/r.height())); } else {xOffset+=dx; yOffset+=dy; clamp();}
                // Double tap toggles between 1x and 2.5x around the finger. A single tap samples a
                // colour first, else reports a point, else selects the mark under it (-1 for
                // none). Sampling scales the tap to bitmap pixels and caps at width-1, so a tap at
                // fraction 1.0 of a 1080 px bitmap reads column 1079.
                invalidate(); return true;} @Override public boolean onDoubleTap(MotionEvent e){changeZoom(zoom>1.1?1:2.5f,e.getX(),e.getY());return true;} @Override public boolean onSingleTapConfirmed(MotionEvent e){RectF r=imageRect(); if(onSampleColor!=null){if(r.contains(e.getX(),e.getY())){int x=Math.min(bitmap.getWidth()-1,(int)((e.getX()-r.left)/r.width()*bitmap.getWidth())),y=Math.min(bitmap.getHeight()-1,(int)((e.getY()-r.top)/r.height()*bitmap.getHeight()));onSampleColor.accept(bitmap.getPixel(x,y));}}else if(onPoint!=null&&r.contains(e.getX(),e.getY())){performClick();onPoint.run((e.getX()-r.left)/r.width(),(e.getY()-r.top)/r.height());}else if(onPoint==null){Stitch.MarkPlacement h=hitMark(e.getX(),e.getY());selectedMark=h==null?-1:h.index();if(onMarkSelect!=null)onMarkSelect.accept(selectedMark);invalidate();} return true;}});
            // Pinching multiplies the current zoom and keeps the pinch focus fixed.
            pinch=new ScaleGestureDetector(c,new ScaleGestureDetector.SimpleOnScaleGestureListener(){@Override public boolean onScale(ScaleGestureDetector d){changeZoom(zoom*d.getScaleFactor(),d.getFocusX(),d.getFocusY());return true;}});
        }
        /**
         * Width at zoom 1 is the view width less 22 dp of margin. With stretchToFit it is also
         * capped so the whole bitmap height fits; the ratio uses integer division, so at density 1
         * a 400x800 view and a 1000x4000 bitmap give min(378, 784*1000/4000 = 196) = 196.
         */
        private float baseWidth(){float fit=Math.max(1,getWidth()-dp(getContext(),22)); if(!stretchToFit) return fit; int h=Math.max(1,getHeight()-dp(getContext(),16)); float byHeight=h*bitmap.getWidth()/bitmap.getHeight(); return Math.min(fit,byHeight);}
        /**
         * The image is centred when narrower than the view, otherwise inset by 11 dp. It starts 8
         * dp from the top and is shifted by the pan offsets.
         */
        private RectF imageRect(){float width=baseWidth()*zoom,height=width*bitmap.getHeight()/bitmap.getWidth(),left=Math.max(dp(getContext(),11),(getWidth()-width)/2)-xOffset,top=dp(getContext(),8)-yOffset; return new RectF(left,top,left+width,top+height);}
        /**
         * The upper limit is how far the scaled image overhangs the view plus its margins. When
         * the image is smaller than the view, that limit is negative and the offset is pinned to
         * 0.
         */
        private void clamp(){float width=baseWidth()*zoom,height=width*bitmap.getHeight()/bitmap.getWidth(); xOffset=Math.max(0,Math.min(xOffset,width-getWidth()+dp(getContext(),22))); yOffset=Math.max(0,Math.min(yOffset,height-getHeight()+dp(getContext(),16)));}
        /**
         * Records the focus point's relative position in the image, applies the clamped zoom and
         * then shifts the offsets so that the same relative point lands back under the finger; the
         * final clamp can still move it near the edges.
         */
        private void changeZoom(float next,float x,float y){RectF before=imageRect(); float rx=(x-before.left)/before.width(), ry=(y-before.top)/before.height(); zoom=Math.max(1,Math.min(4,next)); RectF after=imageRect();xOffset+=after.left+after.width()*rx-x;yOffset+=after.top+after.height()*ry-y;clamp();invalidate();}
        /**
         * A new bitmap can change the scaled size, so the offsets are clamped again. A non-zero
         * block size makes onTouchEvent route touches to touchMosaic.
         */
        void setBitmap(Bitmap value){bitmap=value;clamp();invalidate();} void setMosaics(List<Stitch.Mosaic> values,int size,int selected){mosaics=values;blockSize=size;selectedMosaic=selected;invalidate();}

        private static float clamp(float value, float low, float high){return Math.max(low, Math.min(high, value));}
        /**
         * Corners in the order top-left, top-right, bottom-right, bottom-left as x,y pairs, so the
         * opposite corner of index c is at (c+4)%8.
         */
        private static float[] corners(RectF r){return new float[]{r.left,r.top,r.right,r.top,r.right,r.bottom,r.left,r.bottom};}
        // Touches map to mark coordinates: near a corner resizes a mosaic, inside one moves it, elsewhere draws a new one; two fingers pan.
        private boolean touchMosaic(MotionEvent e,int action){RectF r=imageRect(); float x=markBounds.left+(e.getX()-r.left)*markBounds.width()/r.width(), y=markBounds.top+(e.getY()-r.top)*markBounds.height()/r.height(); if(action==MotionEvent.ACTION_DOWN){twoFinger=false;mosaicDrawing=r.contains(e.getX(),e.getY());startX=x;startY=y;originalMosaic=null;corner=-1;int index=-1; if(mosaicDrawing){float tolerance=dp(getContext(),17)*markBounds.width()/r.width(); for(int i=mosaics.size()-1;i>=0;i--){Stitch.Mosaic item=mosaics.get(i);RectF box=item.rect();float[] points=corners(box);for(int c=0;c<points.length;c+=2)if(Math.hypot(x-points[c],y-points[c+1])<=tolerance){corner=c;break;} if(box.contains(x,y)||corner>=0){index=i;originalMosaic=item;break;}}} if(onMosaicSelect!=null)onMosaicSelect.accept(index);} if(action==MotionEvent.ACTION_POINTER_DOWN){mosaicDrawing=false;mosaicDraft=null;twoFinger=true;panX=(e.getX(0)+e.getX(1))/2;panY=(e.getY(0)+e.getY(1))/2;} if(twoFinger&&e.getPointerCount()>=2&&action==MotionEvent.ACTION_MOVE){float centerX=(e.getX(0)+e.getX(1))/2,centerY=(e.getY(0)+e.getY(1))/2;xOffset+=panX-centerX;yOffset+=panY-centerY;panX=centerX;panY=centerY;clamp();} if(mosaicDrawing&&(action==MotionEvent.ACTION_MOVE||action==MotionEvent.ACTION_UP)){float dx=x-startX,dy=y-startY;RectF next; if(originalMosaic!=null&&corner<0){next=new RectF(originalMosaic.rect());next.offset(clamp(dx,Math.min(0,markBounds.left-next.left),Math.max(0,markBounds.right-next.right)),clamp(dy,Math.min(0,markBounds.top-next.top),Math.max(0,markBounds.bottom-next.bottom)));}else{float anchorX=startX,anchorY=startY;if(originalMosaic!=null){float[] points=corners(originalMosaic.rect());anchorX=points[(corner+4)%8];anchorY=points[(corner+5)%8];x=points[corner]+dx;y=points[corner+1]+dy;}x=clamp(x,markBounds.left,markBounds.right);y=clamp(y,markBounds.top,markBounds.bottom);next=new RectF(Math.min(anchorX,x),Math.min(anchorY,y),Math.max(anchorX,x),Math.max(anchorY,y));} if(next.width()>=2&&next.height()>=2){mosaicDraft=new Stitch.Mosaic(next,originalMosaic==null?blockSize:originalMosaic.block());if(action==MotionEvent.ACTION_UP&&onMosaicChange!=null)onMosaicChange.run(selectedMosaic,mosaicDraft);}} if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL){twoFinger=false;mosaicDrawing=false;mosaicDraft=null;} invalidate();return true;}

        /**
         * Mark placements are computed for the plan's bounds, which also become the coordinate
         * space that touches and drawing map to.
         */
        void setMarks(Stitch.Plan plan,int selected){markBounds=plan.bounds();marks=Stitch.markPlacements(plan,markBounds);selectedMark=selected;invalidate();}
        /**
         * Checks from the last placement down and returns the first hit. The 10 dp slop is
         * converted to mark units, so the touch margin stays the same on screen at any zoom.
         */
        private Stitch.MarkPlacement hitMark(float x,float y){if(marks.isEmpty())return null;RectF r=imageRect();if(!r.contains(x,y))return null;float px=markBounds.left+(x-r.left)*markBounds.width()/r.width(),py=markBounds.top+(y-r.top)*markBounds.height()/r.height(),slop=dp(getContext(),10)*markBounds.width()/r.width();for(int i=marks.size()-1;i>=0;i--){Stitch.MarkPlacement m=marks.get(i);RectF b=new RectF(m.rect());b.inset(-slop,-slop);if(b.contains(px,py))return m;}return null;}
        /**
         * Mosaic mode skips the gesture detector entirely. A second finger or a cancel drops a
         * mark drag. On release, a moved mark's new left edge is reported as a fraction of the
         * bounds: with bounds 0..1001 wide, a mark at 500 dragged by +100 reports 600/1000 = 0.6,
         * and Math.max(1) guards against zero width.
         */
        @Override public boolean onTouchEvent(MotionEvent e){int action=e.getActionMasked();if(blockSize!=0){pinch.onTouchEvent(e);return touchMosaic(e,action);} if(action==MotionEvent.ACTION_POINTER_DOWN||action==MotionEvent.ACTION_CANCEL){dragMark=null;invalidate();}pinch.onTouchEvent(e);gesture.onTouchEvent(e);if(action==MotionEvent.ACTION_UP&&dragMark!=null){Stitch.MarkPlacement moved=dragMark;dragMark=null;if((dragX!=0||dragY!=0)&&onMarkMove!=null)onMarkMove.run(moved.index(),Math.max(0,Math.min(1,(moved.rect().left+dragX-markBounds.left)/Math.max(1,markBounds.width()-1))),Math.max(0,Math.min(1,(moved.rect().top+dragY-markBounds.top)/Math.max(1,markBounds.height()-1))));invalidate();}return true;}
        @Override public boolean performClick(){super.performClick();return true;}
        /**
         * After the bitmap, the canvas is mapped so that marks draw in mark units, and
         * screen-sized strokes are divided by sx. In mosaic mode an in-progress draft outranks the
         * selected saved mosaic. A mark is drawn at its dragged offset only while it has actually
         * moved, and the selection handle appears only in plain mark mode.
         */
        @Override protected void onDraw(Canvas canvas){RectF r=imageRect();canvas.drawBitmap(bitmap,null,r,pixels);if(markBounds.isEmpty())return;float sx=r.width()/markBounds.width(),sy=r.height()/markBounds.height();canvas.save();canvas.clipRect(r);canvas.translate(r.left,r.top);canvas.scale(sx,sy);canvas.translate(-markBounds.left,-markBounds.top);if(blockSize!=0){Stitch.Mosaic selected=mosaicDraft!=null?mosaicDraft:(selectedMosaic>=0&&selectedMosaic<mosaics.size()?mosaics.get(selectedMosaic):null);if(selected!=null&&!selected.rect().isEmpty()){markPaint.setColor(GREEN);markPaint.setStyle(Paint.Style.STROKE);markPaint.setStrokeWidth(dp(getContext(),2)/sx);canvas.drawRect(selected.rect(),markPaint);float[] points=corners(selected.rect());for(int i=0;i<points.length;i+=2)canvas.drawCircle(points[i],points[i+1],dp(getContext(),4)/sx,markPaint);markPaint.setStyle(Paint.Style.FILL);}}for(Stitch.MarkPlacement mark:marks){boolean active=dragMark!=null&&dragMark.index()==mark.index(),live=active&&(dragX!=0||dragY!=0);float tx=live?dragX:0,ty=live?dragY:0;mark.draw(canvas,markPaint,tx,ty);if(blockSize==0&&onPoint==null&&mark.index()==selectedMark)drawMarkHandle(canvas,mark.rect(),tx,ty,sx);}canvas.restore();}
        /**
         * The zoom parameter is the canvas scale sx, used to keep the padding, radius and stroke
         * constant on screen. The top knob is filled white, then outlined in green.
         */
        private void drawMarkHandle(Canvas canvas,RectF rect,float dx,float dy,float zoom){float pad=dp(getContext(),2)/zoom,radius=dp(getContext(),4.5f)/zoom;RectF handle=new RectF(rect);handle.offset(dx,dy);handle.inset(-pad,-pad);markPaint.setStyle(Paint.Style.STROKE);markPaint.setStrokeWidth(dp(getContext(),1.5f)/zoom);markPaint.setColor(GREEN);canvas.drawRoundRect(handle,radius,radius,markPaint);markPaint.setStyle(Paint.Style.FILL);markPaint.setColor(Color.WHITE);canvas.drawCircle(handle.centerX(),handle.top,radius,markPaint);markPaint.setStyle(Paint.Style.STROKE);markPaint.setColor(GREEN);canvas.drawCircle(handle.centerX(),handle.top,radius,markPaint);markPaint.setStyle(Paint.Style.FILL);}
        /**
         * A resize changes baseWidth, so the offsets are clamped again.
         */
        @Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){clamp();}
        /**
         * The click action is offered only when a point callback exists, matching
         * performAccessibilityAction.
         */
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(info);info.setScrollable(true);info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);if(onPoint!=null)info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);}
        /**
         * A click reports the horizontal centre and the image fraction at the view's vertical
         * middle, capped at 0.999 so it stays below 1. Scrolling moves by 70% of the view height.
         */
        @Override public boolean performAccessibilityAction(int action,Bundle args){if(action==AccessibilityNodeInfo.ACTION_CLICK&&onPoint!=null){RectF r=imageRect();onPoint.run(.5f,Math.max(0,Math.min(.999f,(getHeight()/2f-r.top)/r.height())));return true;}if(action==AccessibilityNodeInfo.ACTION_SCROLL_FORWARD||action==AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD){yOffset+=getHeight()*.7f*(action==AccessibilityNodeInfo.ACTION_SCROLL_FORWARD?1:-1);clamp();invalidate();return true;}return super.performAccessibilityAction(action,args);}
    }

    /**
     * Holds the RectF it is given as fractions of the bitmap, so changes a caller makes to it show
     * on the next redraw.
     */
    static final class CropImage extends View {
        private Bitmap bitmap; private final RectF crop, size=new RectF(); private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        CropImage(Context c,Bitmap b,RectF value){super(c);bitmap=b;crop=value;setContentDescription("裁剪区域");}
        /**
         * Fits the bitmap with 6 dp of margin on each side and skips drawing when the view is too
         * small. The shade path adds the crop rectangle in the opposite direction to the image
         * rectangle, so under the default winding fill it becomes a hole and only the outside is
         * dimmed.
         */
        @Override protected void onDraw(Canvas canvas){float scale=Math.min((float)(getWidth()-dp(getContext(),12))/bitmap.getWidth(),(float)(getHeight()-dp(getContext(),12))/bitmap.getHeight());if(scale<=0)return;float dw=bitmap.getWidth()*scale,dh=bitmap.getHeight()*scale;size.set((getWidth()-dw)/2,(getHeight()-dh)/2,(getWidth()+dw)/2,(getHeight()+dh)/2);paint.setStyle(Paint.Style.FILL);canvas.drawBitmap(bitmap,null,size,paint);RectF c=new RectF(size.left+crop.left*dw,size.top+crop.top*dh,size.left+crop.right*dw,size.top+crop.bottom*dh);Path shade=new Path();shade.addRect(size,Path.Direction.CW);shade.addRect(c,Path.Direction.CCW);paint.setColor(0x8F17261B);canvas.drawPath(shade,paint);paint.setColor(LIME);paint.setStrokeWidth(dp(getContext(),2));paint.setStyle(Paint.Style.STROKE);canvas.drawRect(c,paint);}
    }

    /**
     * Illustration drawn on a 106x74 unit grid and stretched, not necessarily uniformly, to the
     * view: two overlapping pages, an arrow and a merged result page.
     */
    static final class Artwork extends View {
        private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); Artwork(Context c){super(c);setBackground(surface(c,14,true));setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
        @Override protected void onDraw(Canvas canvas){canvas.save();canvas.scale(getWidth()/106f,getHeight()/74f);page(canvas,10,12,37,44);lines(canvas,15,19,15,11);overlap(canvas,14,31);page(canvas,22,36,49,63);overlap(canvas,26,42);lines(canvas,27,53,13,17);paint.setColor(GREEN);paint.setStrokeWidth(1.6f);paint.setStrokeCap(Paint.Cap.ROUND);canvas.drawLine(54,37,65,37,paint);canvas.drawLine(61,33,65,37,paint);canvas.drawLine(65,37,61,41,paint);page(canvas,72,9,96,64);lines(canvas,77,17,14,11);rect(canvas,76,29,92,42,2,LIME);lines(canvas,77,47,14,12,9);canvas.restore();}
        /**
         * Draws a faint shadow 2 units lower, then a green page and a paper fill inset by 0.65,
         * which leaves a thin green outline.
         */
        private void page(Canvas c,float l,float t,float r,float b){rect(c,l,t+2,r,b+2,5,0x24397527);rect(c,l,t,r,b,5,GREEN);rect(c,l+.65f,t+.65f,r-.65f,b-.65f,4.4f,PAPER);}
        /**
         * Each bar is 2 units tall and bars sit 5 units apart, one per width given.
         */
        private void lines(Canvas c,float x,float y,int... widths){for(int w:widths){rect(c,x,y,x+w,y+2,1,0x6B397527);y+=5;}}
        /**
         * Draws a lime strip with green dashes at offsets 2, 6, 10 and 14.
         */
        private void overlap(Canvas c,float x,float y){rect(c,x,y,x+18,y+7,1.5f,LIME);for(int i=2;i<17;i+=4)rect(c,x+i,y+3,x+i+2,y+4,.5f,GREEN);}
        private void rect(Canvas c,float l,float t,float r,float b,float radius,int color){paint.setColor(color);c.drawRoundRect(l,t,r,b,radius,radius,paint);}
    }

    static LinearLayout column(Context c){LinearLayout v=new LinearLayout(c);v.setOrientation(LinearLayout.VERTICAL);return v;}
    static LinearLayout row(Context c){LinearLayout v=new LinearLayout(c);v.setGravity(Gravity.CENTER_VERTICAL);return v;}
    /**
     * The tnum feature makes digits equal width so that changing numbers do not shift the layout.
     */
    static TextView text(Context c,String s,int sp,int color,boolean medium){TextView v=new TextView(c);v.setText(s);v.setTextSize(sp);v.setTextColor(color);v.setFontFeatureSettings("tnum");if(medium)v.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));return v;}
    /**
     * Filled surfaces get an opaque green gradient and border; unfilled ones get translucent
     * white.
     */
    static GradientDrawable surface(Context c,int radius,boolean fill){GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,fill?new int[]{0xFFF5FBEA,0xFFC9E7AD}:new int[]{0xF9FFFFFF,0xBCDFEBD5});d.setCornerRadius(dp(c,radius));d.setStroke(dp(c,1),fill?0x8A65984B:0xF2FFFFFF);return d;}
    static GradientDrawable backdrop(){return new GradientDrawable(GradientDrawable.Orientation.TR_BL,new int[]{0xFFBEE5A7,0xFFE5EDDE,0xFFEEF3E8});}
    /**
     * Elevation is 2 dp when elevated is true and 4 dp otherwise.
     */
    static void card(View view,int radius,boolean elevated){view.setBackground(surface(view.getContext(),radius,elevated));view.setElevation(dp(view.getContext(),elevated?2:4));}
    /**
     * Primary buttons use a dark green gradient with a light border; others reuse surface. Either
     * way the base is wrapped in a ripple whose colour depends on primary.
     */
    static Drawable touch(Context c,boolean primary,boolean elevated,int radius){GradientDrawable base=primary?new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{GREEN,0xFF214817}):surface(c,radius,elevated);base.setCornerRadius(dp(c,radius));if(primary)base.setStroke(dp(c,1),0x9AE0F6CB);return new RippleDrawable(ColorStateList.valueOf(primary?0x44FFFFFF:0x25397527),base,null);}
    /**
     * Rounds to the nearest pixel, so at density 2.75, 1 dp becomes 3 px.
     */
    static int dp(Context c,float v){return Math.round(v*c.getResources().getDisplayMetrics().density);}
    /**
     * h sets the left and right padding, y the top and bottom, both in dp.
     */
    static void pad(View v,int h,int y){v.setPadding(dp(v.getContext(),h),dp(v.getContext(),y),dp(v.getContext(),h),dp(v.getContext(),y));}
    private Visual(){}
}
