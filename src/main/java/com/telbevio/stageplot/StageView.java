/*
 * Draws and edits a stage plot. The plot is a shared static list of placed objects, painted over a
 * page with a four-column numbered inputs list below, and dragged, rotated and resized by touch.
 * The constructor fills the catalog of addable objects, stores the context that every static
 * helper uses, and registers a local broadcast receiver. The static edit, layer, load, save and
 * add methods change the shared list and then send an "invalidate" broadcast, which the receiver
 * turns into a redraw. Each coordinate goes from stage units to screen pixels as the pan offset
 * plus the value times stagezoom. The same drawing code also renders the page into a PDF.
 */
package com.telbevio.stageplot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * A custom view. All state that other code reaches (objects, pan, zoom, context, paint) is static,
 * so the last constructed instance sets the context for every static helper.
 */
public class StageView extends View {

	/**
	 * Log tag used by every Log.d call in this class.
	 */
	public static String TAG = "stageplot";

	/**
	 * One entry of the addable-object catalog. code is copied into new StageObjects, name is the
	 * text shown in the pick lists, type must equal one of the objecttypes strings so the add
	 * dialog can group entries by it, and isinput is the default input-list flag.
	 */
	class OBJECTS {
		public String code;
		public String name;
		public String type;
		public int bitmapcode;
		public boolean isinput;

		public OBJECTS(boolean binput, String acode, String aname, String atype,
				int abitmapcode) {
			isinput = binput;
			code = acode;
			name = aname;
			type = atype;
			bitmapcode = abitmapcode;
		}
	}

	/**
	 * Placed objects in drawing order: later entries are painted over earlier ones, and touch
	 * hit-testing walks the list backwards so the topmost object wins.
	 */
	public static ArrayList<StageObject> stageobjects = new ArrayList<StageObject>(); // current
																						// stage
																						// objects
	// objects type (for menu)
	public static ArrayList<String> objecttypes = new ArrayList<String>(
			Arrays.asList("MICS", "MONITORS", "AMPS", "SPEAKERS",
					"INSTRUMENTS", "FURNITURE", "OTHER", "PERFORMER",
					"COMMENT"));
	// add-able objects
	public static ArrayList<OBJECTS> objectslist = new ArrayList<OBJECTS>();

	/**
	 * Name of the last loaded stage; createPdf uses it as the PDF file name.
	 */
	public static String currentStageName = "";
	/**
	 * Side of the rotate and resize handles, in stage units; it is used both for drawing the
	 * handles and for their touch hit rectangles.
	 */
	static int iconsize = 64; // selection icons size (for move, rotate,
								// resize)

	static Context contextView;
	/**
	 * Page width, recomputed on every draw from the screen width and widened so that objects far
	 * to the right still fit.
	 */
	static int pageWidthInPixels = 800;
	/**
	 * Page height, set on each draw to the page width times 297/210, the A4 portrait ratio.
	 */
	static int pageHeightInPixels = 480;
	/**
	 * Horizontal pan offset in screen pixels, added after scaling by every draw helper.
	 */
	public static int xstart = 0;
	public static int ystart = 0;
	/**
	 * Screen pixels per stage unit, set on each draw as screen width / 1920, so 1920 stage units
	 * fill the screen width.
	 */
	public static double stagezoom = 1;
	/**
	 * Height of the object area; the inputs list fills the band between this and
	 * pageHeightInPixels.
	 */
	static int objectsHeightInPixels = 200;

	/**
	 * Catalog index of the first entry of the category picked in addObject; the second dialog adds
	 * its position to this.
	 */
	public static int firstElemIndex = 0;
	/**
	 * Offered as the only file name in the save dialog when no stage files exist yet.
	 */
	public static String defaultconffilename = "default";// Default stage name
															// to load at first
															// run
	private static boolean spinnermodeText = false; // to remember if spinner
													// used for select or add

	// moving parameters
	int idMovingObject = -1; // selected object
	/**
	 * Gesture chosen on touch-down and applied on each move: 0 moves the object, 1 rotates it, 2
	 * resizes it.
	 */
	int movingType = 0; // 0:drag,1:rotate,2:resize
	/**
	 * For a drag, the touch offset inside the object; for rotate, resize or pan, the absolute
	 * touch point in stage units.
	 */
	int touchx0 = 0; // X touch start
	int touchy0 = 0; // Y touch start
	/**
	 * Object angle and zoom captured at touch-down, so each move sets the value from the gesture
	 * start instead of adding to the previous move.
	 */
	double startangle = 0.0;
	double startzoom = 1.0;

	// MEDIA
	private static MediaPlayer mpSound = new MediaPlayer();
	/**
	 * Raw sound resource descriptor, opened once and reused by every playBleep call.
	 */
	private static AssetFileDescriptor bleepsound = null;

	/**
	 * Single Paint shared by all static draw helpers; helpers that change its color or style save
	 * and restore them so later drawing is not affected.
	 */
	private static Paint paint = new Paint();

	public StageView(Context context) {
		// Builds the catalog, registers for redraw broadcasts and opens the sound. The help dialog
		// is shown on first start.
		super(context);

		// Must be stored before anything else, because every static dialog and broadcast in this
		// class uses it.
		contextView = context;

		// ****** stage objects defaults
		objectslist.clear();

		// The list is cleared first so that building a new view does not add the catalog twice.
		// Entries of one category are kept next to each other in this order, because addObject
		// finds a chosen item as firstElemIndex plus its position within the category.
		objectslist.add(new OBJECTS(true, "MIC_VOC", contextView
				.getResources().getString(R.string.obj_vocalmic),
				objecttypes.get(0), R.drawable.strumenti_mic_topview));
		objectslist.add(new OBJECTS(true, "MIC_INSTR", contextView
				.getResources().getString(R.string.obj_instrmic),
				objecttypes.get(0), R.drawable.strumenti_miclat_topview));
		objectslist.add(new OBJECTS(true, "MIC_CLIP", contextView
				.getResources().getString(R.string.obj_clipmic),
				objecttypes.get(0), R.drawable.strumenti_micclip_topview));
		objectslist.add(new OBJECTS(true, "MIC_DRUM", contextView
				.getResources().getString(R.string.obj_kickdrummic),
				objecttypes.get(0), R.drawable.strumenti_mic_drum_topview));
		objectslist
				.add(new OBJECTS(
						true,
						"MIC_DRUM_CLIP",
						contextView.getResources().getString(
								R.string.obj_kickdrummic2), objecttypes.get(0),
						R.drawable.strumenti_mic_drum2_topview));
		objectslist.add(new OBJECTS(true, "MIC_AREA", contextView
				.getResources().getString(R.string.obj_areamic),
				objecttypes.get(0), R.drawable.strumenti_micarea_topview));
		objectslist.add(new OBJECTS(false, "MON_WEDGE", contextView
				.getResources().getString(R.string.obj_wedgemon),
				objecttypes.get(1), R.drawable.strumenti_monitor_wedge_topview));
		objectslist.add(new OBJECTS(false, "MON_SPOT", contextView
				.getResources().getString(R.string.obj_spotmon),
				objecttypes.get(1), R.drawable.strumenti_monitor_spot_topview));
		objectslist.add(new OBJECTS(false, "MON_FILL", contextView
				.getResources().getString(R.string.obj_fillmon),
				objecttypes.get(1), R.drawable.strumenti_monitor_fill_topview));
		objectslist.add(new OBJECTS(false, "MON_CLIP", contextView
				.getResources().getString(R.string.obj_clipmon),
				objecttypes.get(1), R.drawable.strumenti_clipmonitor_topview));
		objectslist
				.add(new OBJECTS(
						true,
						"AMP_GUITAR",
						contextView.getResources().getString(
								R.string.obj_amp_guitar), objecttypes.get(2),
						R.drawable.strumenti_amplifier_guitar_topview));
		objectslist.add(new OBJECTS(true, "AMP_BASS", contextView
				.getResources().getString(R.string.obj_amp_bass),
				objecttypes.get(2),
				R.drawable.strumenti_amplifier_bass_topview));
		objectslist.add(new OBJECTS(false, "SPEAKER_1", contextView
				.getResources().getString(R.string.obj_speaker1),
				objecttypes.get(3), R.drawable.strumenti_cassa_topview));
		objectslist.add(new OBJECTS(false, "SPEAKER_2", contextView
				.getResources().getString(R.string.obj_speaker2),
				objecttypes.get(3), R.drawable.strumenti_cassa2_topview));
		objectslist.add(new OBJECTS(false, "SPEAKER_3", contextView
				.getResources().getString(R.string.obj_speaker3),
				objecttypes.get(3), R.drawable.strumenti_cassa3_topview));
		objectslist.add(new OBJECTS(false, "INSTR_ELECBASS",
				contextView.getResources().getString(R.string.obj_elecbass),
				objecttypes.get(4), R.drawable.strumenti_elecbass_topview));
		objectslist
				.add(new OBJECTS(
						false,
						"INSTR_ELECGUITAR",
						contextView.getResources().getString(
								R.string.obj_elecguitar), objecttypes.get(4),
						R.drawable.strumenti_elecguitar_topview));
		objectslist
				.add(new OBJECTS(
						false,
						"INSTR_CLASSICGUITAR",
						contextView.getResources().getString(
								R.string.obj_guitarclassic), objecttypes.get(4),
						R.drawable.strumenti_guitarclassic_topview));
		objectslist.add(new OBJECTS(false, "INSTR_ELECPIANO", contextView
				.getResources().getString(R.string.obj_elecpiano),
				objecttypes.get(4), R.drawable.strumenti_elecpiano0_topview));
		objectslist.add(new OBJECTS(false, "INSTR_ELECPIANOS", contextView
				.getResources().getString(R.string.obj_elecpianos),
				objecttypes.get(4), R.drawable.strumenti_elecpiano_topview));
		objectslist
				.add(new OBJECTS(false, "INSTR_GRANDPIANO",
						contextView.getResources().getString(
								R.string.obj_grandpiano), objecttypes.get(4),
						R.drawable.strumenti_granpiano_topview));
		objectslist.add(new OBJECTS(false, "INSTR_TRUMPET", contextView
				.getResources().getString(R.string.obj_trumpet),
				objecttypes.get(4), R.drawable.strumenti_trumpet_topview));
		objectslist.add(new OBJECTS(false, "INSTR_TROMBONE", contextView
				.getResources().getString(R.string.obj_trombone),
				objecttypes.get(4), R.drawable.strumenti_trombone_topview));
		objectslist.add(new OBJECTS(false, "INSTR_SAX", contextView
				.getResources().getString(R.string.obj_sax),
				objecttypes.get(4), R.drawable.strumenti_sax_topview));
		objectslist.add(new OBJECTS(false, "INSTR_CLARINET", contextView
				.getResources().getString(R.string.obj_clarinet),
				objecttypes.get(4), R.drawable.strumenti_clarinet_topview));
		objectslist.add(new OBJECTS(false, "INSTR_DRUMS", contextView
				.getResources().getString(R.string.obj_drums),
				objecttypes.get(4), R.drawable.strumenti_drums_topview));
		objectslist.add(new OBJECTS(false, "INSTR_BONGOS", contextView
				.getResources().getString(R.string.obj_bongos),
				objecttypes.get(4), R.drawable.strumenti_bongos_topview));
		objectslist.add(new OBJECTS(false, "FURN_STOOL", contextView
				.getResources().getString(R.string.obj_stool),
				objecttypes.get(5), R.drawable.furniture_stool));
		objectslist.add(new OBJECTS(false, "FURN_CHAIR", contextView
				.getResources().getString(R.string.obj_chair),
				objecttypes.get(5), R.drawable.furniture_chair));
		objectslist.add(new OBJECTS(false, "FURN_GUITAR_STAND", contextView
				.getResources().getString(R.string.obj_guitarstand),
				objecttypes.get(5), R.drawable.furniture_guitar_stand));
		objectslist.add(new OBJECTS(false, "FURN_GUITARS_STAND", contextView
				.getResources().getString(R.string.obj_guitarsstand),
				objecttypes.get(5), R.drawable.furniture_guitars_stand));
		objectslist.add(new OBJECTS(false, "FURN_RISER", contextView
				.getResources().getString(R.string.obj_riser),
				objecttypes.get(5), R.drawable.furniture_riser));
		objectslist
				.add(new OBJECTS(false, "FURN_CHORAL_RISER",
						contextView.getResources().getString(
								R.string.obj_choral_riser), objecttypes.get(5),
						R.drawable.furniture_choral_riser));
		objectslist.add(new OBJECTS(false, "OTHER_PO", contextView
				.getResources().getString(R.string.obj_PowerOutlet),
				objecttypes.get(6), R.drawable.other_power_outlet220));
		objectslist.add(new OBJECTS(false, "OTHER_PO110", contextView
				.getResources().getString(R.string.obj_PowerOutlet110),
				objecttypes.get(6), R.drawable.other_power_outlet110));
		// Mixer, DI box and XLR entries are flagged as inputs, so they appear in the inputs list
		// by default.
		objectslist.add(new OBJECTS(true,

		"OTHER_MIXER",
				contextView.getResources().getString(R.string.obj_mixer),
				objecttypes.get(6), R.drawable.other_mixer));
		objectslist
				.add(new OBJECTS(true, "OTHER_DIBOX", contextView.getResources()
						.getString(R.string.obj_dibox), objecttypes.get(6),
						R.drawable.other_dibox));
		objectslist.add(new OBJECTS(true, "OTHER_XLR", contextView
				.getResources().getString(R.string.obj_xlrinput),
				objecttypes.get(6), R.drawable.other_xlrinput));

		objectslist
				.add(new OBJECTS(
						false,
						"PERFORMER_FEMALE",
						contextView.getResources().getString(
								R.string.obj_perffemale), objecttypes.get(7),
						R.drawable.performer_female));
		objectslist.add(new OBJECTS(false, "PERFORMER_MALE", contextView
				.getResources().getString(R.string.obj_perfmale),
				objecttypes.get(7), R.drawable.performer_male));

		// COMMENT is special-cased by code: text drawing, text-based hit box and its own
		// properties dialog.
		objectslist.add(new OBJECTS(false, "COMMENT", contextView
				.getResources().getString(R.string.obj_comment),
				objecttypes.get(8), R.drawable.object_comment));

		// register changes receiver
		LocalBroadcastManager.getInstance(contextView).registerReceiver(
				onNotice, new IntentFilter("Msg"));

		// initialize media (once: the descriptor is static and stays open for playBleep)
		if (bleepsound == null)
			bleepsound = contextView.getResources().openRawResourceFd(
				R.raw.beepnorec);

		// relaunch helps !
		if (MainActivity.firststart)
			managehelp();

	}

	// entry point for draw the Stage (any object draw falls here)
	@Override
	protected void onDraw(Canvas canvas) {
		// Recomputes zoom and page size from the current display and the object positions on every
		// frame, then hands off to drawStage.
		super.onDraw(canvas);

		// calc Retina Screen Layout Zooming
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) this.getContext()).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		// A fixed 72dp is removed from the display height to leave room for the bars above the
		// view; at density 2 that is 144 pixels.
		int statusBarHeight = (int) (72 * contextView.getResources()
				.getDisplayMetrics().density);

		// For example, a 1080 px wide screen gives stagezoom 1080/1920 = 0.5625.
		int mwidth = metrics.widthPixels;
		int mheight = metrics.heightPixels - statusBarHeight;

		// shows all
		stagezoom = mwidth / 1920.0;

		// calc max resolution for current stage
		// (eventually expand so items not overlap edges)
		for (int i = 0; i < stageobjects.size(); i++) {
			// Widens or heightens the page when an object's position is past the current edge. For
			// example, with width 1080 an object at posx 1200 with a 100 px bitmap at zoom 1 makes
			// the width 1200+100+100 = 1400. Later objects are compared against the widened size.
			StageObject istageobject = stageobjects.get(i);
			// Comments are left out of the page expansion, so only image objects stretch the page.
			if (!istageobject.objectcode.equals("COMMENT"))
				if (mwidth < (istageobject.posx)) {
					mwidth = (istageobject.posx)
							+ (int) (istageobject.bitmap.getWidth() * istageobject.zoom) + 100;
				}

			if (!istageobject.objectcode.equals("COMMENT"))
				if (mheight < (istageobject.posy)) {
					mheight = (istageobject.posy)
							+ (int) (istageobject.bitmap.getHeight() * istageobject.zoom) + 200;
				}

		}

		// The page height always follows the width in A4 proportion; for example 1080 becomes
		// 1080*297/210 = 1527 by integer division.
		pageWidthInPixels = mwidth;
		objectsHeightInPixels = mheight;
		pageHeightInPixels = pageWidthInPixels * 297 / 210;
		drawStage(canvas, paint);

	}

	/**
	 * Paints the grey stage area, every object in list order, then the page and column lines and
	 * the numbered inputs list. It is called both from onDraw and from createPdf.
	 */
	private static void drawStage(Canvas canvas, Paint passedpaint) {

		// The grey stage rectangle covers only the object area, from the top of the page down to
		// objectsHeightInPixels.
		paint.setColor(0xffE0E0E0);
		paint.setStyle(Style.FILL_AND_STROKE);

		// stage background
		canvas.drawRect(xstart + 0, ystart + 0, xstart + pageWidthInPixels,
				ystart + objectsHeightInPixels, paint);

		// Draw Stage Objects
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		// user's Objects already colored (not pass color param)

		for (int i = 0; i < stageobjects.size(); i++) {

			// Each object draws itself through drawObject, which uses the static scaled helpers
			// below.
			StageObject istageobject = stageobjects.get(i);

			istageobject.drawObject(canvas);

		}

		// ****** draw INPUT LIST

		// A copy is sorted, so the layer order in stageobjects stays as the user set it.
		ArrayList<StageObject> inputobjects = new ArrayList<StageObject>(stageobjects);
		// Orders by numeric id, with any id that does not parse (such as the empty one) counting
		// as 0. For example, ids "3", "", "1" come out as "", "1", "3". Collections.sort is
		// stable, so equal ids keep their layer order.
		Collections.sort(inputobjects, new Comparator<StageObject>() { // ordina
																		// per
																		// numero
			@Override
			public int compare(StageObject lhs, StageObject rhs) {
				int il = 0;
				int ir = 0;
				try {
					il = Integer.parseInt(lhs.id);
				} catch (Exception e) {
				}
				try {
					ir = Integer.parseInt(rhs.id);
				} catch (Exception e) {
				}
				// Compares explicitly instead of returning il - ir, which could overflow for ids
				// of opposite sign.
				return il == ir ? 0 : il > ir ? +1 : -1;
			}
		});

		paint.setColor(Color.BLACK);
		int ncolumn = 4;
		// The band under the object area is split into four equal columns, so each is a quarter of
		// the page width.
		int mcolumnwidth = pageWidthInPixels / ncolumn;

		// page and column delimiters (draw always, also when empty)

		canvas.drawLine(xstart, objectsHeightInPixels + ystart,
				pageWidthInPixels + xstart, objectsHeightInPixels + ystart,
				paint);

		// The lines are drawn even with no inputs, so the empty list frame still appears on screen
		// and in the PDF.
		canvas.drawLine(xstart, pageHeightInPixels + ystart, pageWidthInPixels
				+ xstart, pageHeightInPixels + ystart, paint);

		for (int c = 0; c <= ncolumn; c++)
			canvas.drawLine(mcolumnwidth * c + xstart, objectsHeightInPixels
					+ ystart, mcolumnwidth * c + xstart, pageHeightInPixels
					+ ystart, paint);

		// Text size, line spacing and margin scale with stagezoom; at zoom 0.5625 the text is 13
		// px and a line is 13+2 = 15 px.
		int inputtextsize = (int) (24 * stagezoom);
		int inputlinespace = inputtextsize + (int) (4 * stagezoom);
		int inputleftmargin = (int) (24 * stagezoom);

		int yshift = objectsHeightInPixels;
		paint.setColor(Color.BLUE);
		paint.setTextSize(inputtextsize);
		paint.setTextAlign(Align.LEFT);

		// header
		String header = "INPUTS LIST";
		canvas.drawText(header, xstart + inputleftmargin, ystart + yshift + 1
				* inputlinespace, paint);

		// Number of lines that fit in one column of the inputs band; for example, a 300 px band
		// with 15 px lines holds 20.
		int nitemline = (pageHeightInPixels - objectsHeightInPixels)
				/ inputlinespace;
		// Starts at 1 because the header takes the first line of the first column.
		int ninp = 1;
		// lines
		for (int i = 0; i < inputobjects.size(); i++) {
			StageObject istageobject = inputobjects.get(i);

			// Only objects whose isinput flag is set are listed; the others are skipped without
			// taking a line.
			if (!istageobject.isinput)
				continue;

			// An object with an empty id is listed as "?".
			String sminp = (istageobject.id.equals("")) ? "?" : istageobject.id;
			String outrow = "" + sminp + ". " + istageobject.nome;

			int basex = (ninp / nitemline) * mcolumnwidth;
			int basey = yshift
					+ (ninp - (basex / mcolumnwidth * nitemline) + 1)
					* inputlinespace;

			canvas.drawText(outrow, basex + inputleftmargin + xstart, basey
					+ ystart, paint);
			ninp++;
		}

		return;

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Touch points are turned into stage units by removing the pan offset and dividing by the
		// zoom; for example, x 300 with xstart 30 and zoom 0.5 gives 540.
		int action = event.getAction();

		double tx = (event.getX() - xstart) / stagezoom;
		double ty = (event.getY() - ystart) / stagezoom;

		if (action == MotionEvent.ACTION_MOVE) {

			// Moving sets posx to tx - touchx0, keeping the finger at the same offset inside the
			// object where it first touched.
			if ((idMovingObject >= 0) && (movingType == 0)) {
				// drag selected
				StageObject stageobject = stageobjects.get(idMovingObject);
				int deltax = (int) tx - stageobject.posx - touchx0;
				int deltay = (int) ty - stageobject.posy - touchy0;
				stageobject.posx += deltax;
				stageobject.posy += deltay;

			} else if ((idMovingObject >= 0) && (movingType == 1)) {
				// rotate
				StageObject stageobject = stageobjects.get(idMovingObject);
				// Vertical travel drives rotation at one degree per stage unit, added to the angle
				// at touch-down.
				int deltay = (int) ty - touchy0;
				stageobject.angle = startangle + deltay;

				// Java's % keeps the sign of the dividend, so -30 stays -30 and is then shifted to
				// 330, keeping the angle in 0..359.
				stageobject.angle = stageobject.angle % 360;
				if (stageobject.angle < 0)
					stageobject.angle += 360;

			} else if ((idMovingObject >= 0) && (movingType == 2)) {
				// resize
				StageObject stageobject = stageobjects.get(idMovingObject);
				// Zoom grows by the horizontal travel divided by the unscaled bitmap width; for
				// example, dragging 100 units on a 200 px bitmap adds 0.5. It only changes while
				// the finger is right of the object's origin.
				int deltax = (int) tx - touchx0;
				if (tx > stageobject.posx)
					stageobject.zoom = startzoom
							+ (double) deltax / stageobject.bitmap.getWidth();
			} else {
				// pan the whole stage
				// The travel in stage units is turned back into screen pixels, the unit of the
				// offset.
				xstart += (int) ((tx - touchx0) * stagezoom);
				// With no object chosen, the whole stage is panned.
				ystart += (int) ((ty - touchy0) * stagezoom);
			}

		} else if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)) {
			// switch to selection or dragging the currently selected

			idMovingObject = -1;

			// Clears the choice, then tests every object from topmost to bottommost. Each object's
			// selected flag is set or cleared, so at most the hit objects remain selected.
			for (int i = stageobjects.size() - 1; i >= 0; i--) {
				// *** check for draw layer superposition ***
				// From the last to the first

				try {
					StageObject istageobject = stageobjects.get(i);

					int mobjectwidth = 0, mobjectheight = 0;

					// Selection object code block is different according to if
					// is a comment or an image object
					if (istageobject.objectcode.equals("COMMENT")) {

						// Comment , selection rectangle dim are calculated from
						// the text length (maxwidth)

						paint.setTextSize(istageobject.textsize);
						// A comment's hit box is as wide as its widest line and is (textsize + 4)
						// tall per line, measured with the shared paint; this matches
						// drawCommentSelection.
						String[] rows = istageobject.nome.split("\n");
						double maxwidth = 0;
						for (int r = 0; r < rows.length; r++)
							if (paint.measureText(rows[r]) > maxwidth)
								maxwidth = paint.measureText(rows[r]);

						// save for selections margin calculations
						mobjectwidth = (int) (maxwidth);
						mobjectheight = (istageobject.textsize + 4)
								* rows.length;

					} else {

						// Image Object , selection rectangle dim are
						// calculated from the image pixels size (x,y) and
						// rotation angle (alpha)
						int w = (int) (istageobject.bitmap.getWidth() * istageobject.zoom);
						// The hit box of a rotated image is the bounding box of the rotated
						// rectangle. For example, 100x50 at 90 degrees gives 50x100, and at 45
						// degrees about 106x106.
						int h = (int) (istageobject.bitmap.getHeight() * istageobject.zoom);
						double alpha = istageobject.angle;

						// save for selections margin calculations
						mobjectwidth = (int) (w * Math.abs(Math.cos(alpha
								* Math.PI / 180)) + h
								* Math.abs(Math.sin(alpha * Math.PI / 180)));
						mobjectheight = (int) (w
								* Math.abs(Math.sin(alpha * Math.PI / 180)) + h
								* Math.abs(Math.cos(alpha * Math.PI / 180)));
					}

					// *** same for images and comments... ***

					Rect r = new Rect(istageobject.posx, istageobject.posy,
							istageobject.posx + mobjectwidth,
							istageobject.posy + mobjectheight);

					// hit areas for resize,rotate objects
					// resize (bottom right)
					Rect rresize = new Rect(istageobject.posx
							+ mobjectwidth, istageobject.posy
							+ mobjectheight, istageobject.posx + mobjectwidth
							+ iconsize, istageobject.posy + mobjectheight
							+ iconsize);
					// rotate (top left)
					Rect rrotate = new Rect(istageobject.posx, istageobject.posy
							- iconsize, istageobject.posx + iconsize,
							istageobject.posy);

					// A body hit is taken only if no object has been chosen yet, so the topmost
					// body wins. The rotate and resize tests have no such check.
					if (r.contains((int) tx, (int) ty)
							&& idMovingObject == -1) {
						istageobject.selected = true;
						movingType = 0;
						idMovingObject = i;
						// Stores the offset of the finger inside the object, which the drag step
						// needs.
						touchx0 = (int) tx - istageobject.posx;
						touchy0 = (int) ty - istageobject.posy;
						Log.d(TAG,
								"StageView::onTouchEvent:ACTION_POINTER_DOWN:object("
										+ stageobjects.get(i).objectcode
										+ "):MOVING");
					} else if (rrotate.contains((int) tx, (int) ty)) {
						istageobject.selected = true;
						movingType = 1;
						// Rotate and resize start from absolute touch points plus the angle or
						// zoom at touch-down.
						startangle = istageobject.angle;
						idMovingObject = i;
						touchx0 = (int) tx;
						touchy0 = (int) ty;
						Log.d(TAG,
								"StageView::onTouchEvent:ACTION_POINTER_DOWN:object("
										+ stageobjects.get(i).objectcode
										+ "):ROTATING");
					} else if (rresize.contains((int) tx, (int) ty)) {
						istageobject.selected = true;
						movingType = 2;
						startzoom = istageobject.zoom;
						idMovingObject = i;
						touchx0 = (int) tx;
						touchy0 = (int) ty;
						Log.d(TAG,
								"StageView::onTouchEvent:ACTION_POINTER_DOWN:object("
										+ stageobjects.get(i).objectcode
										+ "):RESIZING");
					} else {
						istageobject.selected = false;
					}

				} catch (Exception e) {
					// Any exception while testing one object is logged and the loop goes on to the
					// next one.
					Log.d(TAG,
							"StageView::onTouchEvent:ACTION_POINTER_DOWN:object("
									+ stageobjects.get(i).objectcode
									+ "):ERROR:" + e.getMessage());
				}

			}

			// With nothing hit, the touch point is stored as the pan origin for the moves that
			// follow.
			if (idMovingObject == -1) {
				touchx0 = (int) tx;
				touchy0 = (int) ty;

				Log.d(TAG,
						"StageView::onTouchEvent:ACTION_POINTER_DOWN:NOBJECT");
			}

		}

		// A redraw is requested after every event so that selection and movement show at once.
		postInvalidate();

		// pass through to manage default behavior
		super.onTouchEvent(event);

		// also consume event
		return true;
	}

	// *** broadcast receiver (used for asynch udates) *****************************
	BroadcastReceiver onNotice = new BroadcastReceiver() { // unregistered by MainActivity.onDestroy
		// Redraws on a local "Msg" broadcast whose "type" extra is "invalidate". The static
		// methods hold no view reference, so this is how they get the screen repainted.
		@Override
		public void onReceive(Context context, Intent intent) {

			String cmd = intent.getStringExtra("type");

			if (cmd.equals("invalidate")) {
				// ** INVALIDATE GRAPHIC SCREEN
				StageView.this.postInvalidate();

			}
		}
	};

	/**
	 * Opens the file dialog in load mode (0).
	 */
	public static void loadStage() {
		Log.d(TAG, "StageView::loadStage()");
		optiondialog(0);

	}

	public static void saveStage() {
		// Resets the pan before saving and broadcasts a redraw, so the view shows the stage from
		// the origin.
		ystart = 0; // place stage at (0,0) so print settings better
		xstart = 0;

		// since we moved Stage Data
		Intent intent = new Intent("Msg");
		intent.putExtra("type", "invalidate");
		LocalBroadcastManager.getInstance(contextView).sendBroadcast(intent);

		optiondialog(1);

	}

	// **********************************************************************************************
	public static void optiondialog(final int mode) {

		AlertDialog.Builder builder = new AlertDialog.Builder(contextView);
		LayoutInflater inflaterinfo = (LayoutInflater) contextView
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View viewBckReload = inflaterinfo.inflate(
				R.layout.option_choosefile, null);
		builder.setView(viewBckReload);

		// Reset on each dialog, because the flag is static and a previous save dialog may have
		// left it set.
		spinnermodeText = false;
		final Spinner spinnerFile = (Spinner) viewBckReload
				.findViewById(R.id.spinnerFile);
		final ImageButton buttonAdd = (ImageButton) viewBckReload
				.findViewById(R.id.buttonAdd);
		final ImageButton buttonDel = (ImageButton) viewBckReload
				.findViewById(R.id.buttonDel);
		final EditText editname = (EditText) viewBckReload
				.findViewById(R.id.editText);
		// The name field stays hidden until the add button is pressed in save mode.
		editname.setVisibility(View.GONE);

		if (mode == 1) { // SAVE ENABLE
			((TextView) viewBckReload.findViewById(R.id.textTitle))
					.setText(R.string.opt_save);
			buttonAdd.setVisibility(View.VISIBLE);
			buttonDel.setVisibility(View.GONE);

			buttonAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					spinnerFile.setVisibility(View.GONE);
					editname.setVisibility(View.VISIBLE);
					editname.requestFocus();
					// From here on, OK takes the name from the text field instead of the spinner.
					spinnermodeText = true;

				}
			});

		} else { // LOAD ENABLE
			((TextView) viewBckReload.findViewById(R.id.textTitle))
					.setText(R.string.opt_load);
			buttonAdd.setVisibility(View.GONE);
			buttonDel.setVisibility(View.VISIBLE);

			buttonDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// yes-cancel dialog
					AlertDialog.Builder builderAsk = new AlertDialog.Builder(
							contextView);
					builderAsk.setMessage(R.string.opt_askcancelsettings);
					builderAsk.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									try {
										Spinner spinnerFile = (Spinner) viewBckReload
												.findViewById(R.id.spinnerFile);
										// The file removed is exactly "<selected name>.txt".
										String sel1 = spinnerFile
												.getSelectedItem().toString();
										String myExternalFilePath = Environment
												.getExternalStorageDirectory()
												.toString();
										// Same folder that reloadFilesListInSpinner lists: the
										// package name plus "2", under Android on external
										// storage.
										File myDir = new File(
												myExternalFilePath
														+ "/Android/"
														+ contextView
																.getApplicationContext()
																.getPackageName()
														+ "2");
										File file = new File(myDir, sel1
												+ ".txt");
										file.delete();

									} catch (Exception e) {
										Log.d(TAG,
												"StageView::optiondialog:delbutton:ERROR"
														+ e.getMessage());
									}

									// refresh
									reloadFilesListInSpinner(mode, spinnerFile);

									dialog.dismiss();

								}
							});
					builderAsk.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});

					AlertDialog alertDialog = builderAsk.create();
					alertDialog.show();

				}
			});

		}

		// Fills the spinner before the dialog is shown.
		reloadFilesListInSpinner(mode, spinnerFile);

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (mode == 1) { // SAVE

							try {
								// save settings to JSON file

								String sel1 = "";

								// The name comes from whichever control the add button left
								// visible.
								if (!spinnermodeText) {
									Spinner spinnerFile = (Spinner) viewBckReload
											.findViewById(R.id.spinnerFile);
									sel1 = spinnerFile.getSelectedItem()
											.toString();

								} else {
									EditText editname = (EditText) viewBckReload
											.findViewById(R.id.editText);
									sel1 = editname.getText().toString();
								}

								// yes-cancel dialog
								AlertDialog.Builder builderAsk = new AlertDialog.Builder(
										contextView);
								builderAsk
										.setMessage(contextView
												.getResources()
												.getString(
														R.string.opt_asksavesettings)
												+ " '" + sel1 + "' ?");

								// Copied into a final local so the inner listener can use it.
								final String fname = sel1;
								builderAsk.setPositiveButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// save to JSON
												String jsonlist = StageObject
														.fromStageObjectsToJSONList();

												StageObject
														.writeStageToFile(
																contextView,
																fname, jsonlist);

												// since we moved Stage Data
												Intent intent = new Intent(
														"Msg");
												intent.putExtra("type",
														"invalidate");
												LocalBroadcastManager.getInstance(
														contextView)
														.sendBroadcast(intent);

												dialog.dismiss();

											}
										});
								builderAsk
										.setNegativeButton(
												android.R.string.cancel,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.cancel();
													}
												});

								AlertDialog alertDialog = builderAsk.create();
								alertDialog.show();

							} catch (Exception e) {
								Log.d(TAG,
										"StageView::SAVESETTINGS:ERROR"
												+ e.getMessage());
							}

						} else { // LOAD
							try {
								// read settings from JSON file
								Spinner spinnerFile = (Spinner) viewBckReload
										.findViewById(R.id.spinnerFile);
								// With no stage files in load mode, the spinner's list is empty,
								// so getSelectedItem has nothing to return. The resulting
								// exception is caught and logged and no stage is loaded.
								String sel0 = spinnerFile.getSelectedItem()
										.toString();
								String jsonadd = StageObject
										.readStageFromFile(contextView, sel0);
								StageObject.fromJSONListToStageObjects(
										contextView, jsonadd);
								// Set only after the read and rebuild return without an exception,
								// so a failed load leaves the old name for the next PDF.
								currentStageName = sel0;

								// since we moved Stage Data
								Intent intent = new Intent("Msg");
								intent.putExtra("type", "invalidate");
								LocalBroadcastManager.getInstance(contextView)
										.sendBroadcast(intent);

							} catch (Exception e) {
								Log.d(TAG,
										"StageView::LOADSETTINGS:ERROR"
												+ e.getMessage());
							}
						}

					}

				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

		return;
	}

	/**
	 * Lists the .txt files in the stage folder as names without the extension and puts them in the
	 * given spinner, creating the folder first if needed. Failures are logged and leave the
	 * spinner as it was.
	 */
	private static void reloadFilesListInSpinner(int mode, Spinner mspinnerFile) {
		// reload files in external folder (with special extension), and fill
		// the spinner
		try {
			String myExternalFilePath = Environment
					.getExternalStorageDirectory().toString();
			File myDir = new File(myExternalFilePath + "/Android/"
					+ contextView.getApplicationContext().getPackageName()
					+ "2");

			Log.d(TAG, "stageView::reloadFilesListInSpinner:myDir:"
					+ myDir.getAbsolutePath() + " (" + myDir.exists() + ")");
			// Creating the folder first lets listFiles read an existing directory on first use.
			myDir.mkdirs();

			FileFilter filter = new FileFilter() {
				public boolean accept(File pathname) {
					// Only names ending in ".txt" pass the filter; listFiles does not promise any
					// order.
					return pathname.getPath().endsWith(".txt");
				}
			};

			String[] listfiles = null;
			File[] txtfiles;

			// fill array of strings files
			if ((txtfiles = myDir.listFiles(filter)) != null && txtfiles.length > 0) {
				listfiles = new String[txtfiles.length];
				for (int i = 0; i < txtfiles.length; i++) {
					// replace removes every ".txt" in the name, so "a.txt.txt" is shown as "a".
					String filename = txtfiles[i].getName().replace(".txt", "");
					listfiles[i] = filename;

					Log.d(TAG,
							"stageView::reloadFilesListInSpinner:listfiles["
									+ i + "]:" + listfiles[i]);
				}
			} else if (mode == 1) { // if SAVE show the only default file
				// In save mode with no files yet, the default name is offered so there is
				// something to select.
				listfiles = new String[1];
				listfiles[0] = defaultconffilename;
			} else // LOAD with no files: an empty list replaces the old one
				listfiles = new String[0];

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					contextView, android.R.layout.simple_spinner_item,
					listfiles);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // optional
			mspinnerFile.setAdapter(adapter);

		} catch (Exception e) {
			Log.d(TAG,
					"stageView::reloadFilesListInSpinner:ERROR:"
							+ e.getMessage());
		}
	}

	/**
	 * Opens the properties dialog for the first selected object: a text, size and color form for
	 * comments, or an input, id, name, position and mirror form for images. OK writes the form
	 * back to the first selected object and broadcasts a redraw. With no selection it plays the
	 * bleep.
	 */
	public static void openDialog() {
		Log.d(TAG, "StageView::openDialog()");

		AlertDialog.Builder builder = new AlertDialog.Builder(contextView);
		// PROPERTIES DIALOGS (others are in xml)
		final LayoutInflater inflater = (LayoutInflater) contextView
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Both layouts are inflated up front; only the one that matches the selected object is set
		// on the dialog.
		final View viewParameters = inflater.inflate(
				R.layout.properties_dialog, null);
		final View viewCommentParameters = inflater.inflate(
				R.layout.comment_properties_dialog, null);

		int i;
		for (i = 0; i < stageobjects.size(); i++) {
			final StageObject stageobject = stageobjects.get(i);

			if (!stageobject.selected)
				continue;
			Log.d(TAG, "StageView::openDialog(StageObject:" + i + ")");

			if (stageobject.objectcode.equals("COMMENT")) { // Text +
																	// Dimension
				builder.setView(viewCommentParameters);
				final EditText editText = (EditText) viewCommentParameters
						.findViewById(R.id.editText);
				editText.setText(stageobject.nome);

				// Size choices are "1".."100", so list position k means text size k+1, and the
				// current size is selected at textsize - 1.
				String[] listsizes = new String[100];
				for (int k = 0; k < 100; k++)
					listsizes[k] = "" + (k + 1);
				final Spinner editSize = (Spinner) viewCommentParameters
						.findViewById(R.id.editSize);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						contextView, android.R.layout.simple_spinner_item,
						listsizes);
				editSize.setAdapter(adapter);
				editSize.setSelection(stageobject.textsize - 1);

				final Spinner editColor = (Spinner) viewCommentParameters
						.findViewById(R.id.editColor);
				int ncolor = 0;
				// Colors map to spinner positions 0..3; any color other than black, red or green
				// shows as position 3.
				if (stageobject.color == Color.BLACK)
					ncolor = 0;
				else if (stageobject.color == Color.RED)
					ncolor = 1;
				else if (stageobject.color == Color.GREEN)
					ncolor = 2;
				else
					ncolor = 3;

				editColor.setSelection(ncolor);

			} else {
				builder.setView(viewParameters);
				final CheckBox bmic = (CheckBox) viewParameters
						.findViewById(R.id.checkinput);
				bmic.setChecked(stageobject.isinput);
				final ImageView imgview = (ImageView) viewParameters
						.findViewById(R.id.image);
				imgview.setImageResource(stageobject.bitmapcode);
				// Position 0 is the empty id and positions 1..100 match their number, so a parsed
				// id can be used as the selection index directly. An id that does not parse
				// selects the empty entry.
				String[] listids = new String[101];
				listids[0] = "";
				for (int k = 1; k <= 100; k++)
					listids[k] = "" + k;
				final Spinner editid = (Spinner) viewParameters
						.findViewById(R.id.editID);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						contextView, android.R.layout.simple_spinner_item,
						listids);
				editid.setAdapter(adapter);
				int nid = 0;
				try {
					nid = Integer.parseInt(stageobject.id);
				} catch (Exception e) {
				}
				editid.setSelection(nid);
				final EditText editname = (EditText) viewParameters
						.findViewById(R.id.editName);
				editname.setText(stageobject.nome);
				int npos = stageobject.idpostype;
				final Spinner spinnerpos = (Spinner) viewParameters
						.findViewById(R.id.spinnerpos);
				spinnerpos.setSelection(npos);
				final TextView editzoom = (TextView) viewParameters
						.findViewById(R.id.viewZoom);
				// Shows the zoom cut to one decimal, for example 1.27 becomes 12/10.0 = 1.2. Zoom
				// and angle are only shown here and are not written back.
				editzoom.setText(""
						+ ((int) (stageobject.zoom * 10)) / 10.0);
				final TextView editangle = (TextView) viewParameters
						.findViewById(R.id.viewAngle);
				editangle.setText("" + (int) stageobject.angle + "°");
				final CheckBox bmirror = (CheckBox) viewParameters
						.findViewById(R.id.checkMirror);
				bmirror.setChecked(stageobject.bmirror);
			}

			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Finds the first selected object again when OK is pressed and stops
							// after it, matching the object the form was filled from.
							for (int i = 0; i < stageobjects.size(); i++) {

								StageObject istageobject = stageobjects.get(i);
								if (!istageobject.selected)
									continue;

								if (istageobject.objectcode.equals("COMMENT")) { // Text
																					// +
																					// Dimension
																					// +
																					// Color
									final EditText editText = (EditText) viewCommentParameters
											.findViewById(R.id.editText);
									final Spinner editSize = (Spinner) viewCommentParameters
											.findViewById(R.id.editSize);
									final Spinner editColor = (Spinner) viewCommentParameters
											.findViewById(R.id.editColor);
									istageobject.nome = editText.getText()
											.toString();
									istageobject.textsize = editSize
											.getSelectedItemPosition() + 1;
									int ncolor = editColor.getSelectedItemPosition();
									// Reverses the position mapping used when the form was filled:
									// 0 black, 1 red, 2 green, anything else blue.
									if (ncolor == 0)
										istageobject.color = Color.BLACK;
									else if (ncolor == 1)
										istageobject.color = Color.RED;
									else if (ncolor == 2)
										istageobject.color = Color.GREEN;
									else
										istageobject.color = Color.BLUE;

								} else {
									final CheckBox bmic = (CheckBox) viewParameters
											.findViewById(R.id.checkinput);
									final EditText editName = (EditText) viewParameters
											.findViewById(R.id.editName);
									final CheckBox bmirror = (CheckBox) viewParameters
											.findViewById(R.id.checkMirror);
									final Spinner editid = (Spinner) viewParameters
											.findViewById(R.id.editID);
									final Spinner spinnerpos = (Spinner) viewParameters
											.findViewById(R.id.spinnerpos);
									istageobject.isinput = bmic.isChecked();
									istageobject.nome = editName.getText()
											.toString();
									istageobject.bmirror = bmirror.isChecked();
									// The chosen id string is stored as is, so position 0 stores
									// the empty id, which the inputs list shows as "?".
									istageobject.id = editid.getSelectedItem()
											.toString();
									istageobject.idpostype = spinnerpos
											.getSelectedItemPosition();
								}
								break;
							}
							dialog.dismiss();

							// since we moved Stage Data
							Intent intent = new Intent("Msg");
							intent.putExtra("type", "invalidate");
							LocalBroadcastManager.getInstance(contextView)
									.sendBroadcast(intent);
						}
					});
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();

			return;

		}

		// Reached only when the loop ran through without finding a selected object, because a
		// found object returns from inside the loop.
		if (i >= stageobjects.size()) {
			// no object selected (BLEEEEP)
			playBleep();
		}
	}

	/**
	 * Swaps the first selected object with the next one, so it is drawn one layer higher and
	 * hit-tested earlier. If it is already on top, the bleep plays.
	 */
	public static void layerup() {
		Log.d(TAG, "StageView::layerup()");

		// find selected object index
		int i = 0;
		for (i = 0; i < stageobjects.size(); i++) {
			if (stageobjects.get(i).selected)
				break;
		}

		if (i >= stageobjects.size()) { // none
			playBleep();
			return;
		}

		if (i < stageobjects.size() - 1)
			Collections.swap(stageobjects, i, i + 1);
		else
			playBleep();

		// since we moved Stage Data
		Intent intent = new Intent("Msg");
		intent.putExtra("type", "invalidate");
		LocalBroadcastManager.getInstance(contextView).sendBroadcast(intent);
	}

	/**
	 * Swaps the first selected object with the one before it, so it is drawn one layer lower. If
	 * it is already at the bottom, the bleep plays.
	 */
	public static void layerdn() {
		Log.d(TAG, "StageView::layerdn()");
		// find selected object index
		int i = 0;
		for (i = 0; i < stageobjects.size(); i++) {
			if (stageobjects.get(i).selected)
				break;
		}

		if (i >= stageobjects.size()) { // none
			playBleep();
			return;
		}
		if (i > 0)
			Collections.swap(stageobjects, i, i - 1);
		else
			playBleep();

		// since we moved Stage Data
		Intent intent = new Intent("Msg");
		intent.putExtra("type", "invalidate");
		LocalBroadcastManager.getInstance(contextView).sendBroadcast(intent);
	}

	/**
	 * Asks for confirmation and then removes the first selected object. The bleep plays when
	 * nothing is selected.
	 */
	public static void deleteObject() {
		Log.d(TAG, "StageView::deleteObject()");

		int i = 0;
		for (i = 0; i < stageobjects.size(); i++) {
			if (stageobjects.get(i).selected)
				break;
		}

		if (i >= stageobjects.size()) { // none
			playBleep();
			return;
		}

		// (ALERT DIALOG)
		AlertDialog.Builder builder = new AlertDialog.Builder(contextView);
		TextView msg = new TextView(contextView);
		msg.setText(contextView.getResources().getString(
				R.string.ask_delete_object));
		msg.setPadding(16, 16, 8, 0);

		builder.setView(msg)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								int i;
								// The selection is looked up again on OK, so the object removed is
								// the one selected at that moment.
								for (i = 0; i < stageobjects.size(); i++) {
									if (stageobjects.get(i).selected) {
										stageobjects.remove(i);
										// since we moved Stage Data
										Intent intent = new Intent("Msg");
										intent.putExtra("type", "invalidate");
										LocalBroadcastManager.getInstance(
												contextView).sendBroadcast(
												intent);

										break;
									}
								}

							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								for (int i = 0; i < stageobjects.size(); i++) {
									if (stageobjects.get(i).selected) {
										break;
									}
								}

							}
						}).setCancelable(false)
				.setTitle(contextView.getResources().getString(R.string.ask_delete_object_title))
				.create().show();

	}

	// Add object to the current stage
	public static void addObject() {
		// Two dialogs in a row: first a category from objecttypes, then an item of that category.
		// The picked catalog entry is appended to the stage.
		Log.d(TAG, "StageView::addObject()");

		// Dialog with all categories
		String[] types = new String[objecttypes.size()];
		for (int i = 0; i < objecttypes.size(); i++)
			types[i] = objecttypes.get(i);
		int defaultItem = 0; // default selected element

		new AlertDialog.Builder(contextView)
				.setSingleChoiceItems(types, defaultItem, null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								int selectedPosition = ((AlertDialog) dialog)
										.getListView()
										.getCheckedItemPosition();

								// build first matching elements list
								ArrayList<String> alsub = new ArrayList<String>();
								// Collects the names of the chosen category and remembers where it
								// starts in the catalog. Because each category is stored as one
								// contiguous block, the start plus the position in the second list
								// is the catalog index. For example, MONITORS starts at 6, so its
								// second item is entry 7.
								firstElemIndex = -1; // the index for the first
														// category
														// corresponding
														// element
								for (int i = 0; i < objectslist.size(); i++)
									if (objectslist.get(i).type
											.equals(objecttypes
													.get(selectedPosition))) {
										if (firstElemIndex < 0)
											firstElemIndex = i;
										alsub.add(objectslist.get(i).name);
									}

								String[] sublist = new String[alsub.size()];
								for (int i = 0; i < alsub.size(); i++)
									sublist[i] = alsub.get(i);

								new AlertDialog.Builder(contextView)
										.setSingleChoiceItems(sublist, 0, null)
										.setPositiveButton(
												android.R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														dialog.dismiss();
														// append to stage list
														int selectedPosition = ((AlertDialog) dialog)
																.getListView()
																.getCheckedItemPosition();
														int selectedObjcode = firstElemIndex
																+ selectedPosition;

														// The new object takes its input flag, code and name
														// from the catalog entry; the remaining constructor
														// values are fixed defaults.
														StageObject tmpObj = new StageObject(
																contextView,
																objectslist
																		.get(selectedObjcode).isinput,
																objectslist
																		.get(selectedObjcode).code,
																0, 0, 1, 0,
																false,
																"",
																objectslist
																		.get(selectedObjcode).name,
																32,
																0);

														stageobjects
																.add(tmpObj);

														// since we moved
														// Stage Data
														Intent intent = new Intent(
																"Msg");
														intent.putExtra("type",
																"invalidate");
														LocalBroadcastManager
																.getInstance(
																		contextView)
																.sendBroadcast(
																		intent);

													}
												})
										.setNegativeButton(
												android.R.string.cancel,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														dialog.dismiss();
													}
												}).show();

							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).show();

	}

	// ******************************************************************************************************
	public static void insertObject(String code) {
		// Adds the catalog entry whose code equals the given one, leaving it as the only selected
		// object so the editing actions apply to it at once. An unknown code does nothing.
		Log.d(TAG, "StageView::insertObject(" + code + ")");
		int i = 0;
		for (i = 0; i < objectslist.size(); i++) {
			if (code.equals(objectslist.get(i).code))
				break;
		}

		if (i < objectslist.size()) { // found

			// deselect all
			for (int k = 0; k < stageobjects.size(); k++)
				stageobjects.get(k).selected = false;

			// add
			StageObject tmpObj = new StageObject(contextView,
					objectslist.get(i).isinput, objectslist.get(i).code, -xstart,
					-ystart, 1, 0, false, "", objectslist.get(i).name, 32,
					0);
			tmpObj.selected = true;
			stageobjects.add(tmpObj);

			// since we moved Stage Data
			Intent intent = new Intent("Msg");
			intent.putExtra("type", "invalidate");
			LocalBroadcastManager.getInstance(contextView).sendBroadcast(
					intent);

		}

	}

	// ****************************************************************************************
	public static void playBleep() {
		// reset puts the player back in its idle state, which setDataSource needs when the player
		// has been used before.
		try {
			mpSound.reset();
			// The raw resource is part of the app package, so the sound is addressed by the
			// descriptor plus its start offset and length.
			mpSound.setDataSource(bleepsound.getFileDescriptor(),
					bleepsound.getStartOffset(), bleepsound.getLength());
			mpSound.setLooping(false);
			mpSound.prepare();
			mpSound.start();

		} catch (Throwable t) {
			// Any failure, including errors, is logged and the call returns without sound.
			Log.d(TAG, "StageView::playBleep::ERROR:" + t.getMessage());
		}
	}

	/**
	 * Draws a bitmap into a rectangle given in stage units, mapped to the screen as pan offset
	 * plus value times stagezoom. A negative w or h means the bitmap's own width or height. For
	 * example, with xstart 10, x 100 and zoom 0.5 the left edge is at 60.
	 */
	public static void drawBitmapScaled(Canvas canvas, Bitmap bitmap, int x,
			int y, int w, int h, boolean colorize) {

		try {
			int x1 = bitmap.getWidth();
			int y1 = bitmap.getHeight();
			if (w < 0)
				w = x1;
			if (h < 0)
				h = y1;

			Rect rect = new Rect(0, 0, x1, y1);

			Rect rect1 = new Rect((int) (xstart + x * stagezoom),
					(int) (ystart + y * stagezoom),
					(int) (xstart + x * stagezoom + w * stagezoom),
					(int) (ystart + y * stagezoom + h
							* stagezoom));

			Bitmap tmpbmp;
			// A tinted copy is made on every call when colorize is set; the source bitmap is not
			// changed.
			if (colorize)
				tmpbmp = changeBitmapColor(bitmap, 0xff807fff);
			else
				tmpbmp = bitmap;

			canvas.drawBitmap(tmpbmp, rect, rect1, paint);

		} catch (Exception e) {
			Log.d(TAG, "StageView::drawBitmapScaled:ERROR:" + e.getMessage());
		}

		return;
	}

	/**
	 * Rotates about the bitmap's center. createBitmap returns a bitmap large enough to hold the
	 * rotated image, so the result can be bigger than the source. Returns null if the creation
	 * throws.
	 */
	public static Bitmap RotateBitmap(Bitmap bmp, double angle) {
		Bitmap bitmap = null;

		try {

			int width = bmp.getWidth();
			int height = bmp.getHeight();
			Matrix m = new Matrix();
			m.preRotate((float) angle, bmp.getWidth() / 2.0f,
					bmp.getHeight() / 2.0f);
			bitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, m, true);

		} catch (Exception e) {
			Log.d(TAG,
					"StageView::RotateBitmap:exception:" + e.getMessage());
		}

		return bitmap;
	}

	/**
	 * Scales by hinv and vinv, so (-1, 1) mirrors left-right and (1, -1) top-bottom. Returns null
	 * if the creation throws.
	 */
	public static Bitmap MirrorBitmap(Bitmap bmp, int hinv, int vinv) {
		Bitmap bitmap = null;

		try {

			Matrix m = new Matrix();
			m.setScale(hinv, vinv);
			bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
					bmp.getHeight(), m, true);

		} catch (Exception e) {
			Log.d(TAG,
					"StageView::MirrorBitmap:exception:" + e.getMessage());
		}

		return bitmap;
	}

	/**
	 * Returns a mutable copy drawn over itself through a LightingColorFilter, which multiplies
	 * each channel by newcolor and adds 1.
	 */
	public static Bitmap changeBitmapColor(Bitmap original, int newcolor) {

		Bitmap bmOut = original.copy(original.getConfig(), true);
		Paint paint = new Paint();
		LightingColorFilter lf = new LightingColorFilter(newcolor, 1);
		paint.setColorFilter(lf);

		Canvas canvas = new Canvas(bmOut);
		canvas.drawBitmap(bmOut, 0, 0, paint);
		return bmOut;

	}

	/**
	 * Fills a rectangle given in stage units with the shared paint, using the same mapping to the
	 * screen as drawBitmapScaled.
	 */
	public static void drawRectScaled(Canvas canvas, int x, int y, int w, int h) {

		int x2;
		int y2;
		int x1;
		int y1;

		try {

			x1 = (int) (xstart + x * stagezoom);
			y1 = (int) (ystart + y * stagezoom);
			x2 = (int) (xstart + x * stagezoom + w
					* stagezoom);
			y2 = (int) (ystart + y * stagezoom + h
					* stagezoom);

			canvas.drawRect(x1, y1, x2, y2, paint);

		} catch (Exception e) {
			Log.d(TAG, "StageView::drawRectScaled:exception:" + e.getMessage());
		}

		return;
	}

	/**
	 * Draws a translucent red box over the object plus the rotate icon above its top-left corner
	 * and the resize icon at its bottom-right corner. These places match the touch hit areas in
	 * onTouchEvent. The paint's color and style are restored afterwards.
	 */
	public static void drawObjectSelection(Canvas canvas, int x, int y, int w,
			int h) {
		Style originalstyle = paint.getStyle();
		int originalcolor = paint.getColor();

		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		try {
			paint.setColor(0x40ff0000);
			canvas.drawRect((int) (xstart + x * stagezoom),
					(int) (ystart + y * stagezoom),
					(int) (xstart + x * stagezoom + w
							* stagezoom),
					(int) (ystart + y * stagezoom + h
							* stagezoom), paint);

			// draw icons
			paint.setColor(Color.RED);
			// left/top icon to rotate
			Bitmap bimgtmp = BitmapFactory.decodeResource(contextView.getResources(),
					R.drawable.iconrotate);
			// The icon bitmaps are decoded from resources on every call.
			drawBitmapScaled(canvas, bimgtmp, x, y - iconsize, iconsize,
					iconsize, false);
			// right/bottom icon to resize
			bimgtmp = BitmapFactory.decodeResource(contextView.getResources(),
					R.drawable.iconresize);
			// The resize icon starts a quarter icon inside the object's corner, while its hit area
			// in onTouchEvent starts exactly at the corner.
			drawBitmapScaled(canvas, bimgtmp, x + w - iconsize / 4, y + h
					- iconsize / 4, iconsize, iconsize, false);

		} catch (Exception e) {
			Log.d(TAG,
					"StageView::drawObjectSelection:exception:"
							+ e.getMessage());
		}

		paint.setColor(originalcolor);
		paint.setStyle(originalstyle);

		return;
	}

	/**
	 * Draws the translucent selection box for a comment using the same size rule as the touch hit
	 * box: widest line by (textsize + 4) per line, then scaled by stagezoom.
	 */
	public static void drawCommentSelection(Canvas canvas, String commenttext,
			int textsize, int x, int y) {

		Style originalstyle = paint.getStyle();
		int originalcolor = paint.getColor();
		float originaltextsize = paint.getTextSize();

		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(0x40ff0000);

		// Measures at the unscaled text size and scales the result, so the box matches the hit box
		// in stage units.
		paint.setTextSize(textsize);

		// draw rectangle of the proper size
		try {
			String[] rows = commenttext.split("\n");
			double maxwidth = 0;
			for (int r = 0; r < rows.length; r++)
				if (paint.measureText(rows[r]) > maxwidth)
					maxwidth = paint.measureText(rows[r]);

			canvas.drawRect((int) (xstart + x * stagezoom), (int) (ystart + y
					* stagezoom), (int) (xstart + x * stagezoom + maxwidth
					* stagezoom), (int) (ystart + y * stagezoom + (textsize + 4)
					* rows.length * stagezoom), paint);

		} catch (Exception e) {

			Log.d(TAG,
					"StageView::drawCommentSelection:exception:" + e.getMessage());
		}

		paint.setTextSize(originaltextsize);
		paint.setColor(originalcolor);
		paint.setStyle(originalstyle);

		return;
	}

	/**
	 * Draws multi-line text with its top-left corner at a stage point. Row r has its baseline at
	 * top + (r+1) times the scaled font size, so the first baseline sits one font size down.
	 */
	public static void drawTextScaled(Canvas canvas, String text, int fontsize,
			int x, int y, int color) {

		Style originalstyle = paint.getStyle();
		int originalcolor = paint.getColor();

		try {
			paint.setColor(color);
			int fs = (int) (fontsize * stagezoom);
			paint.setTextSize(fs);
			paint.setTextAlign(Align.LEFT);
			String[] rows = text.split("\n");
			for (int r = 0; r < rows.length; r++) {
				canvas.drawText(rows[r], (int) (xstart + x * stagezoom),
						(int) (ystart + y * stagezoom) + (r + 1) * fs, paint);
			}

		} catch (Exception e) {
			Log.d(TAG, "StageView::drawTextScaled:exception:" + e.getMessage());
		}

		paint.setColor(originalcolor);
		paint.setStyle(originalstyle);

		return;
	}

	/**
	 * Centers one line of text in a rectangle given in stage units. The horizontal center minus
	 * half the measured width gives x, and the vertical center plus half the font size gives an
	 * approximate baseline. Selected text is drawn red.
	 */
	public static void drawTextScaledInRectangle(Canvas canvas, String text,
			int fontsize, Rect r, boolean selected, int color, Align align) {

		Style originalstyle = paint.getStyle();
		int originalcolor = paint.getColor();

		// draw text centered
		if (selected)
			paint.setColor(Color.RED);
		else
			paint.setColor(color);
		try {
			int fs = (int) (fontsize * stagezoom);
			paint.setTextSize(fs);
			paint.setTextAlign(align);
			int tlen = (int) paint.measureText(text);
			canvas.drawText(text, (int) (xstart + (r.left + r.width() / 2)
					* stagezoom - tlen / 2), (int) (ystart + (r.top
					+ (fontsize / 2) + r.height() / 2)
					* stagezoom), paint);

			Log.d(TAG, "StageView::drawTextScaledInRectangle:text:" + text
					+ " textsize:" + fs + " color:" + color);

		} catch (Exception e) {
			Log.d(TAG, "StageView::drawTextScaledInRectangle:exception:"
					+ e.getMessage());
		}

		paint.setColor(originalcolor);
		paint.setStyle(originalstyle);

		return;
	}

	/**
	 * Help dialog with three buttons: OK closes it, Video opens a web page, and the neutral button
	 * opens an email chooser.
	 */
	public static void managehelp() {

		AlertDialog.Builder builder = new AlertDialog.Builder(contextView);
		builder.setMessage(contextView.getResources()
				.getString(R.string.help_text));
		builder.setCancelable(true);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		builder.setNegativeButton("Video",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						goToYouTubePage(contextView, "video0");
						dialog.cancel();
					}
				});

		builder.setNeutralButton(contextView.getResources()
				.getString(R.string.writeme),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						String sender = "support@stageplot.example";

						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("message/rfc822");
						i.putExtra(Intent.EXTRA_EMAIL,
								new String[] { sender });
						i.putExtra(Intent.EXTRA_SUBJECT, "Telbevio Stage Plot");
						try {
							// Uses a chooser for any app that handles the send intent; if none
							// exists, a toast is shown instead of crashing.
							contextView.startActivity(Intent.createChooser(i,
									"Send mail..."));
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(contextView,
									"There are no email clients installed.",
									Toast.LENGTH_SHORT).show();
						}
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Opens a web page named by vname in a browser; if no app can handle the view intent, a toast
	 * is shown.
	 */
	public static void goToYouTubePage(final Context context, String vname) {
		try {

			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://stageplot.example/GOOGLEREDIRECTSTAGEPLOT/"
							+ vname + ".html")));

		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "Oops, Can't reach Site !", Toast.LENGTH_SHORT)
					.show();

		}
	}

	/**
	 * Renders the stage into a one-page PDF the size of the current page, writes it next to the
	 * stage files as currentStageName + ".pdf", and then offers it to viewer apps.
	 */
	public static void createPdf() {
		// page on origin position
		ystart = 0;
		xstart = 0;

		PdfDocument document = new PdfDocument();

		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
				pageWidthInPixels, pageHeightInPixels, 1).create();

		PdfDocument.Page page = document.startPage(pageInfo);
		drawStage(page.getCanvas(), new Paint());
		document.finishPage(page);

		// write the document content
		String targetPdf = Environment.getExternalStorageDirectory()
				.getPath()
				+ "/Android/"
				+ contextView.getApplicationContext().getPackageName() + "2";

		// prepare dir if not exist
		File dir = new File(targetPdf);
		if (!dir.exists())
			dir.mkdirs();
		targetPdf = targetPdf + "/" + currentStageName + ".pdf";
		File filePath = new File(targetPdf);
		try {
			FileOutputStream pdfout = new FileOutputStream(filePath);
			// The inner finally closes the stream even if writing fails, and the outer finally
			// always closes the document.
			try {
				document.writeTo(pdfout);
			} finally {
				pdfout.close();
			}
		} catch (IOException e) {
			Toast.makeText(
					contextView,
					"Telbevio Stage Plot:ERROR:" + e.toString(),
					Toast.LENGTH_LONG).show();
			// nothing to open or share
			return;
		} finally {
			document.close();
		}

		// open/share the file
		try {

			final Intent emailIntent = new Intent();
			emailIntent.setAction(Intent.ACTION_VIEW);
			emailIntent
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Needs a FileProvider declared with the authority "<package>.provider" that covers
			// this folder. The read grant lets the chosen app open the content URI.
			Uri uri = FileProvider.getUriForFile(
					contextView,
					contextView.getApplicationContext()
							.getPackageName()
							+ ".provider", filePath);

			emailIntent.setDataAndType(uri, "application/pdf");
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					"Telbevio Stage Plot");
			emailIntent.putExtra(Intent.EXTRA_TEXT, "");
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			String title = "Choose a sender app...";
			// Create intent to show chooser
			Intent chooser = Intent.createChooser(emailIntent, title);

			contextView.startActivity(chooser);
		} catch (Exception e) {
			// A failure here is only logged, after the PDF has already been written.
			Log.d(TAG,
					"Telbevio Stage Plot:ERROR:" + e.toString());
		}

	}
}
