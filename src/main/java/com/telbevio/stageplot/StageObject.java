/*
 * Models one item on the stage plot and moves the whole plot between memory, JSON text and a file.
 * The constructor turns an object code into a drawable resource id by searching
 * StageView.objectslist and decodes that bitmap. drawObject then paints either the name as text
 * for COMMENT, or the bitmap rotated, mirrored and sized by zoom with an optional id label placed
 * by idpostype. The static methods work on the shared StageView.stageobjects list: one serialises
 * it to a JSON object with a "stage" array, one clears it and refills it from such text, and the
 * file methods store and load that text as a .txt under external storage.
 */
package com.telbevio.stageplot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StageObject {

    public static String TAG = "stageplot";

    /**
     * Passed to drawBitmapScaled and used to pick the label colour; it is also saved, and defaults
     * to false when a file lacks it.
     */
    boolean isinput;            // 1=INPUT 0=OUTPUT
    /**
     * Used only for COMMENT text, because bitmap labels get a fixed colour. The constructor sets
     * it to black, and loading overwrites it after construction.
     */
    int color;                  // colore testo
    String objectcode;
    /**
     * Drawable resource id found in StageView.objectslist for objectcode; it is 0 when no entry
     * matches.
     */
    int bitmapcode;
    /**
     * Unrotated source image decoded once in the constructor; on each draw, drawObject builds
     * rotated and mirrored copies from it when needed.
     */
    Bitmap bitmap;
    /**
     * Top-left point where the bitmap is drawn and from which the label offsets are measured.
     */
    int posx,posy;              // posizione -- dimensioni da bitmap
    int textsize;               // dimensione caratteri
    /**
     * Scale factor on the bitmap's pixel size: 1.5 on a 100 x 60 image gives 150 x 90 before
     * rotation.
     */
    double zoom;
    /**
     * In degrees, converted with PI/180 for the bounding box; a value of 0 skips the rotation
     * step.
     */
    double angle;
    boolean bmirror;
    String id;
    /**
     * Label position selector: values below 4, then 4 and 5, then everything else pick the three
     * offset rules in drawObject.
     */
    int idpostype;
    /**
     * Text shown for COMMENT objects; saved under the key "nome".
     */
    String nome;
    /**
     * Not saved; when true, drawObject adds a selection frame and passes the flag on to the label
     * drawing.
     */
    boolean selected;

    /**
     * Takes, in order: input flag, object code, position, zoom, angle in degrees, mirror flag, id
     * label, name, text size and label position type. The colour always starts black and selected
     * starts false.
     */
    public StageObject(Context context, boolean ii, String oc, int px, int py, double z, double a, boolean bm, String ids, String n, int ts, int itp){

        isinput=ii;
        objectcode=oc;
        bitmapcode=0;
        // Linear search in which the first entry whose code equals objectcode wins; bitmapcode
        // stays 0 if none does.
        for(int i=0; i<StageView.objectslist.size(); i++) if(StageView.objectslist.get(i).code.equals(objectcode)) {
            bitmapcode=StageView.objectslist.get(i).bitmapcode;
            break;
        }

        // Decoded on every construction, so loading a plot decodes one bitmap per object.
        bitmap=BitmapFactory.decodeResource(context.getResources(),bitmapcode);

        posx=px;
        posy=py;

        zoom=z;
        angle=a;
        bmirror =bm;
        id=ids;
        textsize=ts;
        idpostype=itp;
        nome=n;
        color=Color.BLACK;
        selected=false;
    }

    ////////////////////////////////////////////////////////////////////////////
    // drawObject()
    ////////////////////////////////////////////////////////////////////////////

    public void drawObject(Canvas canvas) {

        // entra zoomato
        // entra angle gradi
        // entra bmirror

        int wzoom, hzoom, wout, hout;

        // COMMENT objects skip the bitmap path entirely; the selection box is drawn first so that
        // the text lands on top of it.
        if (objectcode.equals("COMMENT")) {

            if(selected) StageView.drawCommentSelection(canvas,nome,textsize,posx,posy);
            StageView.drawTextScaled(canvas,nome,textsize,posx,posy,color);

        } else {

            // A non-comment object with no decoded bitmap draws nothing, not even its label.
            if (bitmap == null) return;

            // Zoomed size before rotation, truncated to int; it feeds both the bounding box and
            // the label offsets.
            wzoom = (int) (bitmap.getWidth() * zoom);
            hzoom = (int) (bitmap.getHeight() * zoom);

            Bitmap bitmap1;

            // Rotation comes first and mirroring is applied to the rotated copy; with angle 0 and
            // no mirror the original bitmap is drawn as is.
            if (angle != 0) bitmap1 = StageView.RotateBitmap(bitmap, angle);
            else bitmap1 = bitmap;

            Bitmap bitmap2;
            if(bmirror) bitmap2 = StageView.MirrorBitmap(bitmap1, -1, 1);
            else bitmap2 = bitmap1;

            // Bounding box of the rotated image; Math.PI / 180 converts degrees to radians. For
            // 100 x 60 at 30 degrees, wout is 86+30=116 and hout is 50+51=101. At 90 degrees the
            // sides swap.
            wout = (int) (wzoom * Math.abs(Math.cos(angle * (Math.PI / 180))) + hzoom * Math.abs(Math.sin(angle * (Math.PI / 180))));
            hout = (int) (wzoom * Math.abs(Math.sin(angle * (Math.PI / 180))) + hzoom * Math.abs(Math.cos(angle * (Math.PI / 180))));

            // Drawn into the wout x hout bounding box; the selection frame is drawn next, so it
            // sits over the image.
            StageView.drawBitmapScaled(canvas,bitmap2, posx, posy, wout, hout, isinput);
            if(selected) StageView.drawObjectSelection(canvas,posx,posy,wout,hout);

            // Objects with an empty id get no label. The offsets use the unrotated wzoom and
            // hzoom, so they do not turn with the image.
            if(!id.equals("")){

                int dx=0;
                int dy=0;

                // With wzoom 100, hzoom 60 and textsize 20, types 0 to 3 give offsets (-10,0),
                // (110,0), (-10,40) and (110,40).
                if(idpostype<4){ // TOP
                    dx=(idpostype==1 || idpostype==3) ? wzoom : 0;
                    dy=(idpostype==2 || idpostype==3) ? hzoom : 0;
                    dx+=(idpostype==0 || idpostype==2) ? -textsize/2 : textsize/2;
                    dy-=(idpostype==2 || idpostype==3) ?  textsize : 0;
                }
                else if(idpostype<6){ // MIDDLE
                    dx=(idpostype==5) ? wzoom : 0;
                    dy=hzoom/2-textsize;
                    dx+=(idpostype==4) ?  -textsize/2 : textsize/2;
                }
                else { //BOTTOM
                    dx=wzoom/2-textsize/2;
                    dy=(idpostype==7) ? hzoom : 0;
                    dx+=textsize/2;
                    dy-=(idpostype==6) ? textsize : 0;
                }

                // Input objects get a fixed opaque ARGB colour and all others get black; the
                // object's color field plays no part in labels.
                int vcolor=(isinput) ? 0xFF8080FF : Color.BLACK;
                // The label box is textsize/2 wide and textsize high, set at the offset point,
                // with centred alignment.
                StageView.drawTextScaledInRectangle(canvas,id,textsize,new Rect(posx+dx,posy+dy,posx+dx+textsize/2,posy+dy+textsize),selected,vcolor, Paint.Align.CENTER);
            }
        }
    }

    ///////////////////////////////////////////////////
    // Load and save files
    ///////////////////////////////////////////////////

    // StageObjects (lista) to JSONList(Stringa) -------------------------------------------
    public static String fromStageObjectsToJSONList() {

        // Builds one JSON object per entry of StageView.stageobjects, in list order, with twelve
        // keys; bitmap, bitmapcode and selected are not saved. The result has the shape
        // {"stage":[{...},...]}.
        JSONArray jsonArray = new JSONArray();
        StageObject stageobject;

        for(int i=0;i<StageView.stageobjects.size();i++){

            stageobject = StageView.stageobjects.get(i);
            // A JSONException on one object drops only that object, and the rest are still saved;
            // org.json raises one for a NaN or infinite zoom or angle.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("isinput", stageobject.isinput);
                jsonObject.put("id", stageobject.id);
                jsonObject.put("nome", stageobject.nome);
                jsonObject.put("objectcode", stageobject.objectcode);
                jsonObject.put("posx", stageobject.posx);
                jsonObject.put("posy", stageobject.posy);
                jsonObject.put("textsize", stageobject.textsize);
                jsonObject.put("idpostype", stageobject.idpostype);
                jsonObject.put("zoom", stageobject.zoom);
                jsonObject.put("angle", stageobject.angle);
                jsonObject.put("bmirror", stageobject.bmirror);
                jsonObject.put("color", stageobject.color);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                Log.d(TAG,"StageObject::fromStageObjectsToJSONList::ERROR:"+e.getMessage());
            }
        }
        JSONObject rootObject = new JSONObject();
        try {
            rootObject.put("stage", jsonArray);
        } catch (JSONException e) {
            Log.d(TAG,"StageObject::fromStageObjectsToJSONList::ERROR:"+e.getMessage());
        }

        // Compact output; org.json escapes line breaks inside strings, so the text is a single
        // line, which matters because readStageFromFile reads back one line.
        return rootObject.toString();
    }

    // JSONList(Stringa) to StageObjects (lista) -------------------------------------------------
    public static void fromJSONListToStageObjects(Context context,String jsonList){

        double zoom,angle;
        boolean bmirror;
        int textsize,idpostype,posx,posy,color;

        boolean isinput;
        String id,nome,objectcode;
        int src_objectcode_n;

        // The list is cleared before parsing, so text that is not valid JSON or lacks the "stage"
        // array leaves the plot empty. A missing required key in an item ends the loop there and
        // keeps the items already added.
        try{
            StageView.stageobjects.clear();
            JSONObject rootObject = new JSONObject(jsonList);
            JSONArray jsonArray = rootObject.getJSONArray("stage");
            for(int i=0,l=jsonArray.length();i<l;i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // isinput and color are optional and fall back to false and black; every key read
                // after them is required.
                try{ isinput=jsonObject.getBoolean("isinput"); }
                catch(Exception e){
                    isinput =false; // valore predefinito se assente
                }

                try{ color=jsonObject.getInt("color"); }
                catch(Exception e){
                    color =Color.BLACK; // valore predefinito se assente
                }

                id=jsonObject.getString("id");
                nome=jsonObject.getString("nome");
                objectcode=jsonObject.getString("objectcode");
                // getInt also accepts doubles and numeric strings and truncates them, so 12.7
                // becomes 12.
                posx=jsonObject.getInt("posx");
                posy=jsonObject.getInt("posy");
                textsize=jsonObject.getInt("textsize");
                idpostype=jsonObject.getInt("idpostype");
                zoom=jsonObject.getDouble("zoom");
                angle=jsonObject.getDouble("angle");
                bmirror=jsonObject.getBoolean("bmirror");


                // individuo objectcode_n
                src_objectcode_n=StageView.objectslist.size();
                // src_objectcode_n starts one past the last index and stays there when no code
                // matches, which the next test detects.
                for(int j=0;j<StageView.objectslist.size();j++) { if (StageView.objectslist.get(j).code.equals(objectcode)) {src_objectcode_n = j; break;} }
                // An item with an unknown code is logged and skipped instead of failing the whole
                // load.
                if(src_objectcode_n>=StageView.objectslist.size()) {
                    Log.d(TAG,"StageObject::fromJSONListToStageObjects::ERROR:objectcode:"+objectcode);
                    continue;
                }

                // The constructor repeats the code search to find the bitmap; colour is set
                // afterwards because the constructor always starts it black.
                StageObject stageobject = new StageObject(context,isinput,objectcode,posx,posy,zoom,angle,bmirror,id,nome, textsize, idpostype);
                stageobject.color=color;
                StageView.stageobjects.add(stageobject);

                Log.d(TAG,"StageObject::fromJSONListToStageObjects::"+
                        "id:"+id+" "+
                        "nome:"+nome+" "+
                        "oc:"+objectcode+" "+
                        "posx:"+posx+" "+
                        "posy:"+posy+" "+
                        "ts:" +textsize+" "+
                        "postype:"+idpostype+" "+
                        "z:"+zoom+" "+
                        "a:"+angle+" "+
                        "bm:"+bmirror+" "+
                        "color:"+color
                );
            }

        } catch (JSONException e) {
            Log.d(TAG,"StageObject::fromJSONListToStageObjects::ERROR:"+e.getMessage());
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // WRITE STAGE TO FILE
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean writeStageToFile(Context context, String filename, String text){

        File myDataPath;

        FileOutputStream fout;
        ObjectOutputStream oos = null;
        boolean result=false;

        // Returns true once the bytes have been written; a failure while flushing or closing after
        // that is only logged, and the result stays true.
        try {
            // capisco dove sono
            String fileroot=Environment.getExternalStorageDirectory().toString()+"/Android/"+context.getApplicationContext().getPackageName()+"2";

            // conrollo se devo crearla
            File fileroot0 = new File(fileroot);
            // The mkdirs result is not checked; if the folder cannot be made, opening the stream
            // throws and the method returns false.
            fileroot0.mkdirs();

            // The path is <external storage>/Android/<package name>2/<filename>.txt, e.g.
            // Android/com.telbevio.stageplot2/plot.txt.
            myDataPath = new File(fileroot0, filename+".txt");
            // An earlier file with the same name is deleted before the new one is written.
            if(myDataPath.exists()) myDataPath.delete();

            // write list to file
            try {
                fout = new FileOutputStream(myDataPath);
                oos = new ObjectOutputStream(fout);

                // ObjectOutputStream writes its stream header before these UTF-8 bytes;
                // readStageFromFile drops everything before the first '{'.
                oos.write(text.getBytes("UTF-8"));

                Log.d(TAG, "StageObject::writeStageToFile:\n"+text);
                result=true;

            } catch (Exception e) {
                Log.d(TAG, "StageObject::writeStageToFile:ERROR0:"+e.getMessage());
            } finally {

                // ObjectOutputStream buffers block data, so flush pushes it out; close also closes
                // fout beneath it.
                if (oos != null) {
                    try {
                        oos.flush();
                        oos.close();
                    } catch (IOException e) {
                        Log.d(TAG, "StageObject::writeStageToFile:ERROR:" + e.getMessage());
                    }
                }
            }

        } catch (Exception e) {
            Log.d(TAG,"StageObject::writeStageToFile:ERROR0:"+e.getMessage());
        }
        return result;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // READ STAGE FROM FILE
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public static String readStageFromFile(Context context, String filename){

        File myDataPath;

        FileInputStream fin = null;
        ObjectInputStream ois = null;

        // Stays "" when the file is missing or an I/O error occurs, so the caller gets an empty
        // string rather than an exception in those cases.
        String filecontent="";

        // capisco dove sono
        String fileroot=Environment.getExternalStorageDirectory().toString()+"/Android/"+context.getApplicationContext().getPackageName()+"2";

        // conrollo se devo crearla
        File fileroot0 = new File(fileroot);
        // Creates the folder even when the method is only reading.
        fileroot0.mkdirs();

        myDataPath = new File(fileroot0, filename+".txt");

        // A missing file returns "" without opening any stream.
        if(!myDataPath.exists()) return "";

        // read from file
        try {
            fin = new FileInputStream(myDataPath);
            ois=new ObjectInputStream(fin);
            // Reads up to the first line break; the saved JSON contains none, so this takes the
            // whole text.
            String text=ois.readLine();
            // Drops everything before the first '{', so text such as ##{"stage":[]} becomes
            // {"stage":[]}.
            filecontent=text.substring(text.indexOf("{"));
            // readLine gives one character a byte; the bytes are UTF-8.
            try {
                // Mapping each char back to its byte with ISO-8859-1 and then decoding strictly as
                // UTF-8 restores non-ASCII text: the bytes C3 A9, read as two chars, become the
                // single char é. Malformed UTF-8 makes the decoder throw instead of substituting
                // characters.
                filecontent=Charset.forName("UTF-8").newDecoder()
                        .decode(ByteBuffer.wrap(filecontent.getBytes("ISO-8859-1"))).toString();
            } catch (CharacterCodingException e) {
                // A file saved before held one byte a character, so it is kept as read.
            }

            Log.d(TAG, "StageObject::readStageFromFile:\n"+filecontent);

        } catch (FileNotFoundException e) {
            Log.d(TAG, "StageObject::readStageFromFile:ERROR0:"+e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "StageObject::readStageFromFile:ERROR1:"+e.getMessage());
        } finally {

            // Closing ois also closes fin, so fin is closed directly only when ois was never
            // created.
            if (ois!= null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    Log.d(TAG, "StageObject::readStageFromFile:ERROR3:" + e.getMessage());
                }
            } else if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    Log.d(TAG, "StageObject::readStageFromFile:ERROR3:" + e.getMessage());
                }
            }
        }

        return filecontent;
    }

}
