/*
 * Locates a grid of 6 by 10 tiles in a photographed Bitmap with OpenCV and decodes each tile with
 * ZXing. imageRecognition drives the pipeline in stages. The image is grayed, and findPoint groups
 * nested connected components into four corner marks and stores the best one in ptMark.
 * getImgPerspectiveAndRotationRect builds a perspective matrix from those marks, and imgCut splits
 * the warped landscape image into qrImgs. Each tile is decoded or, failing that, checked for a
 * dark blob; results gather in prmp keyed by (row, column), then getColsAndRows bounds the
 * occupied tiles and copyResult returns a detached copy. findPoint must run before the matrix step
 * because both use markPts, ptMark and iMage, and PhotoUtils.isSLoading is polled between stages.
 */
package com.huawei.fusionhome.solarmate.activity.device.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.model.ImageResultInfo;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.model.ResultInfo;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageRecognize {

	public static final String TAG = "DataCodeRecognize";

	private static final int ROWS = 6;// 二维码图标行数

	private static final int COLS = 10; // 二维码图标列数

    /**
     * Rebuilt at the start of each imageRecognition call; it receives prmp and the row and column
     * bounds before being copied for the caller.
     */
    private ImageResultInfo imageResultInfo;

	/**
	 * The four mark centroids from findPoint, ordered upper-left, upper-right, lower-left,
	 * lower-right quadrant; null when findPoint fails.
	 */
	private List<Point> markPts = new ArrayList<Point>();

	/**
	 * Updated in place by findPoint with the centroid of the chosen mark, then read by
	 * getImgPerspectiveAndRotationRect, so findPoint has to run first in each pass.
	 */
	private Point ptMark = new Point(0, 0); // 定位标记点

	private boolean locMarkPointDone = false;

	private int numLocMarkPoint = 0;

	private static Mat midTest = new Mat();

	/**
	 * Color Mat of the last input Bitmap; afterwards only its width and height are read, to size
	 * the warped image.
	 */
	private Mat iMage = new Mat();


	/**
	 * Canvas that updateListBox writes the BP, OK or NG labels onto before converting it into
	 * matDatas[0]; it starts as an empty Mat.
	 */
	private Mat draw = new Mat();

	/**
	 * Display text per tile, indexed row * COLS + column, so the array given to the four-argument
	 * constructor needs at least ROWS * COLS = 60 slots.
	 */
	private String[] strDatas = null;
	private Bitmap[] matDatas = null;
    private TextView textViewNum1=null;
    
	/**
	 * Per-tile text written by updateView; updateListBox runs under this map's lock and reports
	 * its size as the progress count.
	 */
	private Map<Point, String> codeResult = new HashMap<>();

	private Map<Point, Point> qrImgsLoc = new HashMap<>();

	/**
	 * Tiles cut by imgCut, keyed by Point(row, column); each value is a region view into the
	 * warped image.
	 */
	Map<Point, Mat> qrImgs = new HashMap<>();

	Map<Point, Mat> qrImgsColor = new HashMap<>();


	/**
	 * True for a tile whose code decoded, false for a dark blob or no code; updateListBox uses it
	 * to choose between OK and NG.
	 */
	private Map<Point, Boolean> codeResultSubDone = new HashMap<>();
	
	private Map<Point, Integer> codeResultSubNum = new HashMap<>();
	/**
	 * Tile rectangle per key, built in updateView from qrImgsLoc and the tile size; updateListBox
	 * places its label from it.
	 */
	private Map<Point, Rect> codeRegionLocs = new HashMap<>();
	
	/**
	 * Per-tile ResultInfo filled by getSingleQRResult and handed to imageResultInfo. As an
	 * instance field it keeps entries from earlier calls until the same key is written again.
	 */
	Map<android.graphics.Point, ResultInfo> prmp = new HashMap<android.graphics.Point, ResultInfo>();
	
	Context context;

    /**
     * Seeds every display slot with its coordinates and a placeholder, so a tile that never
     * reports still shows its position.
     */
    public ImageRecognize(Context context, String[] strDatas, TextView textViewNum, Bitmap[] matDatas) {
		this.context = context;
		this.strDatas = strDatas;
		this.matDatas = matDatas;
		this.textViewNum1=textViewNum;
		// 初始化每个位置的显示文本
		for (int i = 0; i < ROWS; i++) {
			for (int j = 0; j < COLS; j++) {
				// Row 2, column 7 lands at index 2 * 10 + 7 = 27 with the text [2, 7]:......
				this.strDatas[i * COLS + j] = "[" + i + ", " + j + "]:......";
			}
		}
	}

    /**
     * These two constructors assign nothing, so context, strDatas, matDatas and textViewNum1 stay
     * null; imageRecognition itself reads none of them.
     */
    public ImageRecognize(Context context, Bitmap[] matDatas){
    }
	
	public ImageRecognize(Context context){
	}
	/**
	 * Runs the whole pipeline on one photo. Returns null when the run is cancelled through
	 * PhotoUtils.isSLoading, when findPoint doesn't yield exactly four marks, or when the mark
	 * distances don't give a usable corner order; otherwise returns a copy with an entry for each
	 * tile.
	 */
	public ImageResultInfo imageRecognition(Bitmap bitmap){

        Logger2.info("DataCodeRecognizestart-----","1");
        imageResultInfo = new ImageResultInfo();
        
        ImageResultInfo copyResult = new ImageResultInfo();

		// Kept in the iMage field because getImgPerspectiveAndRotationRect reads its size.
		iMage = imagetoMat(bitmap);

		Mat midMat = new Mat();

		Mat grayMat = getGrayMat(iMage);

		// Each isSLoading check is a cancellation point: when the flag is false the run stops and
		// returns null without building a result.
		if(!PhotoUtils.isSLoading){
			return null;
		}

        Logger2.info("获得灰度图-----","1");
		// Besides returning the marks, findPoint overwrites ptMark, which the matrix step below
		// depends on.
		markPts = findPoint(grayMat);

        Logger2.info("查找到定位点----","");

		if (markPts == null) {
			return null;
		}
		
		// The perspective step needs ptMark plus exactly three other corners; any other count ends
		// the run.
		if (markPts.size() != 4) {
			return null;
		}


        Logger2.info("getImgPerspectiveAndRotationRect----","0");
		// Null here means the distances from ptMark didn't give a distinct longest and shortest
		// side.
		Mat rectMat = getImgPerspectiveAndRotationRect();
        Logger2.info("getImgPerspectiveAndRotationRect----","1");

		if (rectMat == null) {
			return null;
		}
		
		 Logger2.info("imgPerspectiveAndRotation----","0");

		midMat = new Mat();
		// The output is landscape, sized from the larger and smaller input dimension, matching the
		// destination corners used to build rectMat.
		Mat gray = imgPerspectiveAndRotation(grayMat, rectMat);
		
		 Logger2.info("imgPerspectiveAndRotation----","1");
        
		if (!PhotoUtils.isSLoading) {
			return null;
		}

		// Fills qrImgs with 60 tiles keyed by (row, column).
		imgCut(gray);
        if (!PhotoUtils.isSLoading) {
            return null;
        }
        Logger2.info("DataCodeRecognizestart-----","2");
		// HashMap iteration order is arbitrary, but each result is stored under its tile position,
		// so the order doesn't change the outcome.
		Set<Map.Entry<Point, Mat>> entries = qrImgs.entrySet();
		
		for (Map.Entry<Point, Mat> entry : entries) {

			if(!PhotoUtils.isSLoading ){
				return null;
			}
			Mat qrImg = new Mat();
			// The tile is a region view of the warped image; copying gives the decoder and the
			// blob check their own buffer.
			entry.getValue().copyTo(qrImg);
			Point pt = entry.getKey();
			
			getSingleQRResult(pt,qrImg);
		}
        Logger2.info("DataCodeRecognizestart-----","3");
        // getColsAndRows narrows the row and column bounds to tiles with a code or a dark blob,
        // and copyResult detaches the returned object from prmp.
        imageResultInfo.setPointResultInfoMap(prmp);
        imageResultInfo = this.getColsAndRows(imageResultInfo);
        copyResult = this.copyResult(imageResultInfo); 
        
        Logger2.info("DataCodeRecognizeend-----","4");
        
		return copyResult;
	}
	
	/**
	 * 获取版本号
	 */
	private String getVersion(Mat mat){
		// The window starts at 83.95% of the width at the top edge and covers a seventh of the
		// width and an eighth of the height. For a 1400 by 800 Mat that is x = 1175, width 200,
		// height 100.
		Rect rect = new Rect((int)(0.8395*mat.cols()), 0, mat.cols()/7,mat.rows()/8);
		
		Mat data = new Mat(mat,rect);
		
		return qRcodeRecognition(data);
	}
	
	
	
	/**
	 * 每个二维码的信息识别
	 */
	private void getSingleQRResult(Point pt,Mat qrImg){
		String result = null;
		
		Logger2.info("qRcodeRecognition----","0");
		 // Decoded text is stored as the serial; only when decoding fails is the tile checked for
		 // a dark blob, so exist and a non-null sn are never both set here.
		 result = qRcodeRecognition(qrImg);
		 Logger2.info("qRcodeRecognition----","1");

		boolean blackFlag = false;

		if (result == null) {
			 Logger2.info("blackpointRecognition----","0");
			blackFlag = blackpointRecognition(qrImg);
			 Logger2.info("blackpointRecognition----","1");
		} else {
            Logger2.info("point+sn---",pt.x+","+pt.y+":"+result);
		}
		
		ResultInfo resultInfo = new ResultInfo();
		resultInfo.setExist(blackFlag);
		resultInfo.setSn(result);
		
		Logger2.info("prmp.put---","0");
	
		// The key is (row, column) because pt was built as new Point(i, j) in imgCut. Point.x holds
		// the row and Point.y the column, and getColsAndRows and updateListBox read it the same
		// way.
		prmp.put(new android.graphics.Point((int)pt.x, (int)pt.y), resultInfo);
		Logger2.info("prmp.put---","1");
	}


	/**
	 * Records the display outcome for one tile: a dark blob takes precedence over decoded text,
	 * and a tile with neither is marked as having no code. It then starts a thread that redraws
	 * the label through updateListBox.
	 */
	private void updateView(boolean blackFlag, Map.Entry<Point, Mat> entry, Mat qRcodeColor, String result) {

		final Point pt = entry.getKey();

		// Requires qrImgsLoc to hold this key; the rectangle combines that stored corner with the
		// color tile's size.
		codeRegionLocs.put(pt, new Rect((int) qrImgsLoc.get(pt).x, (int) qrImgsLoc.get(pt).y, (int) qRcodeColor.size().width, (int) qRcodeColor.size().height));

		if (blackFlag) {
			result = "黑点！";

			codeResult.put(pt, "黑点！" + "\n");
			codeResultSubDone.put(pt, false);

		} else if (result != null) {
			codeResult.put(pt, result + "\n");
			codeResultSubDone.put(pt, true);

		} else {
			result = "未找到二维码图像！";
			codeResult.put(pt, "未找到二维码图像！" + "\n");

			codeResultSubDone.put(pt, false);

		}

		// Row 3, column 4 writes index 3 * 10 + 4 = 34.
		strDatas[(int) (pt.x * COLS + pt.y)] = "[" + (int) pt.x + ", " + (int) pt.y + "]:" + result;

		// Every such thread locks codeResult, so label updates run one at a time.
		new Thread() {
			@Override
			public void run() {
				synchronized (codeResult) {
					updateListBox(pt, codeResult.get(pt), codeResult.size());

				}
			}
		}.start();

	}

	/**
	 * Delegates to getQRTestResult and returns the decoded text, or null when nothing decodes.
	 */
	private String qRcodeRecognition(Mat img) {
		
		return getQRTestResult(img);
	}

	/**
	 * Looks for a dark blob in the middle of the tile. For cols() and rows() of 200, the window starts
	 * at (60, 64) and spans 76 by 64.
	 */
	private boolean blackpointRecognition(Mat img) {

		boolean blackFlag = false;
		Rect blackPoint = new Rect((int) (0.3 * img.cols()), (int) (0.32 * img.rows()), (int) (0.38 * img.cols()), (int) (0.32 * img.rows()));
		
		Mat blackPointMat = new Mat(img, blackPoint);

		Mat gray = new Mat();
		Imgproc.GaussianBlur(blackPointMat, gray, new Size(5, 5), 0, 0, 4);

		// A fixed blockSize of 73 is used here instead of the rows()/100*2+1 rule, so the local
		// threshold does not scale with the tile height.
		Mat thr = processThreshold(73, gray);

		Mat inv = new Mat();
		// Inverting swaps the two threshold levels, so the regions labelled next are the pixels
		// the threshold set to zero.
		Core.bitwise_not(thr, inv);

		Mat labels = new Mat();
		Mat stats = new Mat();
		Map<Integer, Rect> statsMap = new HashMap<Integer, Rect>();

		Mat centroids = new Mat();
		Map<Integer, Point> centroidsMap = new HashMap<Integer, Point>();

		// Each stats row holds left, top, width, height and area, in that order; row 0 is the
		// background label, which the full-width or full-height test below normally drops.
		Imgproc.connectedComponentsWithStats(inv, labels, stats, centroids);

		int[] statsValues = new int[5];
		double[] centValues = new double[2];
		double num_com = stats.rows();

		for (int i = 0; i < stats.rows(); i++) {
			stats.row(i).get(0, 0, statsValues);
			Rect box = new Rect(statsValues[0], statsValues[1], statsValues[2], statsValues[3]);

			// A component is skipped when its area is under 500 pixels, it spans the whole window
			// in either direction, or the integer ratio width / height exceeds 2. Integer division
			// means a 290 by 100 box gives 2 and passes, while 300 by 100 gives 3 and is skipped.
			if (statsValues[4] < 500 || statsValues[2] == inv.cols() || statsValues[3] == inv.rows()
					|| statsValues[2] / statsValues[3] > 2)
				continue;
			// This rejects tall shapes: 40 wide by 100 high gives 0.4.
			if (statsValues[2] / (double) (statsValues[3]) < 0.5)
				continue;

			centroids.row(i).get(0, 0, centValues);

			Point cent = new Point(centValues[0], centValues[1]);

			statsMap.put(i, box);
			centroidsMap.put(i, cent);

			// Fill rate is area over bounding-box area: a 40 by 40 box holding 1300 pixels gives
			// 0.8125, which counts as a dark blob.
			double rate = statsValues[4]/(double)(statsValues[2] * statsValues[3]) ;
			 
			if (rate > 0.75) {
				blackFlag = true;
				Logger2.info(TAG,"BlackPoint From Rate");
			} else {
				// The fallback averages the whole inverted window, not just this component. Since
				// inv holds only 0 and 255, a mean above 80 means more than about 31% of the
				// window is foreground.
				MatOfDouble m = new MatOfDouble();
				MatOfDouble sd = new MatOfDouble();
				Core.meanStdDev(inv, m, sd);
				
				double meanValue = m.get(0,0)[0];
				
				if(meanValue > 80){
					blackFlag = true;
					Logger2.info(TAG,"BlackPoint From Mean");
				}
			}
		}
		// The flag is never reset inside the loop, so one qualifying component is enough.
		return blackFlag;
	}

    /**
     * Crops the warped image to the tile grid, then cuts 6 by 10 overlapping tiles. Each tile is
     * one grid step plus a margin of 1.428571% of the full warped width or height. Edge tiles are
     * shifted inward by the whole margin and inner tiles by half of it, so last-column and
     * last-row tiles end at the crop's far edge.
     */
    private void imgCut(Mat imgRotation) {
        // The grid spans 8% to 96.8% along width() and 18.8% to 100% along height(), since 0.08+0.888 =
        // 0.968 and 0.188+0.812 = 1.0.
        Rect croppingRect = new Rect((int) (0.08 * imgRotation.width()), (int) (0.188 * imgRotation
                        .height()), (int) (0.888 * imgRotation
                        .width()), (int) (0.812 * imgRotation
                        .height()));
        Mat imgIdentifyingCode = new Mat(imgRotation, croppingRect);
        // Example: a cropped width() of 1243 gives a column step of 124.3. A full width() of 1400 gives a
        // margin of 1400*0.01428571 = 20.
        double cols_det = (imgIdentifyingCode.width() / (COLS * 1.0));
        double rows_det = (imgIdentifyingCode.height() / (ROWS * 1.0));

        Logger2.info("DataCodeRecognize","imgCut 开始分割子二维码");
        for (int i = 0; i < ROWS; i++) {
            for (int j = 0; j < COLS; j++) {
                // Keys are Point(row, column), the layout that getSingleQRResult and the display
                // code read back.
                Point point = new Point (i,j);
                Rect rect = new Rect();
                // Vertical placement follows the same scheme as columns: row 0 starts at 0, the
                // last row moves up by the whole height margin and the rows between by half of it.
                if(i == 0){
                    if(j == 0){
                        // With cols_det 124.3 and a margin of 20, column 0 spans x 0 to 144.
                        rect = new Rect((int) (j * cols_det), (int) (i * rows_det),
                                (int) (imgRotation.width() * 0.01428571 + cols_det),
                                (int) (imgRotation.height() * 0.01428571 + rows_det));
                    }else if(j == COLS - 1){
                        // Column 9 starts at 9 * 124.3 - 20 = 1098 and is 144 wide, ending near
                        // the crop's right edge at 1243.
                        rect = new Rect((int) (j * cols_det - imgRotation.width() * 0.01428571),
                                (int) (i * rows_det), (int) (imgRotation.width() * 0.01428571 + cols_det),
                                (int) (imgRotation.height() * 0.01428571 + rows_det));
                    }else{
                        // Column 5 starts at 5 * 124.3 - 10 = 611, splitting the margin between
                        // both sides of the cell.
                        rect = new Rect((int) (j * cols_det - imgRotation.width() * 0.01428571 / 2),
                                (int) (i * rows_det), (int) (imgRotation.width() * 0.01428571 + cols_det),
                                (int) (imgRotation.height() * 0.01428571 + rows_det));
                    }
                }else if(i == ROWS - 1){
                    if(j == 0){
                        rect = new Rect((int) (j * cols_det),
                                (int) (i * rows_det - imgRotation.height() * 0.01428571),
                                (int) (imgRotation.width() * 0.01428571 + cols_det),
                                (int) (imgRotation.height() * 0.01428571 + rows_det));
                    }else if(j == COLS - 1){
                        rect = new Rect((int) (j * cols_det - imgRotation.width() * 0.01428571),
                                (int) (i * rows_det - imgRotation.height() * 0.01428571),
                                (int) (imgRotation.width() * 0.01428571 + cols_det),
                                (int) (imgRotation.height() * 0.01428571 + rows_det));
                    }else{
                        rect = new Rect((int) (j * cols_det - imgRotation.width() * 0.01428571 / 2),
                                (int) (i * rows_det - imgRotation.height() * 0.01428571),
                                (int) (imgRotation.width() * 0.01428571 + cols_det),
                                (int) (imgRotation.height() * 0.01428571 + rows_det));
                    }
                }else{
                    if(j == 0){
                        rect = new Rect((int) (j * cols_det),
                                (int) (i * rows_det - imgRotation.height() * 0.01428571 / 2),
                                (int) (imgRotation.width() * 0.01428571 + cols_det),
                                (int) (imgRotation.height() * 0.01428571 + rows_det));
                    }else if(j == COLS - 1){
                        rect = new Rect((int) (j * cols_det - imgRotation.width() * 0.01428571),
                                (int) (i * rows_det - imgRotation.height() * 0.01428571 / 2),
                                (int) (imgRotation.width() * 0.01428571 + cols_det),
                                (int) (imgRotation.height() * 0.01428571 + rows_det));
                    }else{
                        rect = new Rect((int) (j * cols_det - imgRotation.width() * 0.01428571 / 2),
                                (int) (i * rows_det - imgRotation.height() * 0.01428571 / 2),
                                (int) (imgRotation.width() * 0.01428571 + cols_det),
                                (int) (imgRotation.height() * 0.01428571 + rows_det));
                    }
                }
                Logger2.info("point:",point.x+":"+point.y);
                // The tile is a region header over imgIdentifyingCode, so it shares pixels with
                // the warped image until imageRecognition copies it.
                Mat indentifyImg = new Mat(imgIdentifyingCode, rect);
                 qrImgs.put(point, indentifyImg); 
            }
        }
    }
    
    /**
     * 识别图片角度
     */
    private int angelRecognition(Mat data){

		// Looks at a small window near the top-left corner, starting at 4.5% of the width and 4%
		// of the height and measuring a ninth of the width by an eighth of the height. For 1800 by
		// 1000 that is x 81, y 40, 200 by 125.
		Rect angleRect = new Rect((int)(0.045*data.cols()),(int)(0.04*data.rows()),data.cols()/9,data.rows()/8);
		Mat scanCode = new Mat(data,angleRect);
		Mat gray = new Mat();
		
		// 降噪处理
		Imgproc.GaussianBlur(scanCode, gray, new Size(5, 5), 0, 0, 4);
		
		int angle = 0;

		/*******************************二进制阈值化*****************************/
		int blockSize = gray.rows()/100*2+1;
		// Integer division: a window 125 rows high gives 125 / 100 * 2 + 1 = 3.
		Mat thr = processThreshold(blockSize,gray);

		//2值化后的黑白取反
		Mat inv = new Mat();
		Core.bitwise_not(thr, inv);
		
		Mat labels = new Mat();
		Mat stats = new Mat();
		Mat centroids = new Mat();
		Map<Integer, Rect> statsMap = new HashMap<Integer, Rect>();
		Map<Integer, Point> centroidsMap = new HashMap<Integer, Point>();
		int[] statsValues = new int[5];
		double[] centValues = new double[2];
		
		Imgproc.connectedComponentsWithStats(inv, labels, stats, centroids);
		
		for(int i=0;i<stats.rows();i++){
			stats.row(i).get(0, 0, statsValues);
			centroids.row(i).get(0, 0, centValues);

			// Same size filter as findPoint: under 100, or more than half of width()*height().
			if(statsValues[4] < 100 || ((double)statsValues[4]/(inv.width()*inv.height()) > 0.5)){
				continue;
			}

			Rect box = new Rect(statsValues[0], statsValues[1], statsValues[2], statsValues[3]);
			
			Point cent = new Point(centValues[0], centValues[1]);
			
			statsMap.put(i, box);
			centroidsMap.put(i, cent);

		}
		
		int brightest = -1;
		
		// Picks the first kept component, in HashMap order, whose mean gray value inside its
		// bounding box exceeds 150; the search stops there, so later bright components are
		// ignored.
		for(int contour: statsMap.keySet()){
			double sum = 0;
			Rect r = statsMap.get(contour);
			for(int i = r.y; i < r.y + r.height;i++){
				for(int j = r.x; j < r.x + r.width;j++){
					double[] t = gray.get(i, j);

					sum = sum + t[0];
				}
			}
			// A 10 by 20 box whose gray values sum to 32000 averages 160 and qualifies.
			sum /= (r.height * r.width); 
			
			if(sum > 150){
				brightest = contour;
				break;
			}
		}
		
		if(brightest >= 0){
			
			double area = 0;
			int bestContour = -1;
			
			Point lightPoint = centroidsMap.get(brightest);
			
			// Among the other kept components, the one with the largest bounding-box area becomes
			// the reference; on ties the earlier one stays because the test is strict.
			for(int contour: statsMap.keySet()){
				
				
				if(contour == brightest){
					continue;
				}			
				
				Rect r = statsMap.get(contour);
				
				if(area < r.width * r.height){
					area = r.width * r.height;
					bestContour = contour;
				}
			}
			
			Point maxPoint = centroidsMap.get(bestContour);
			
			// getAngle turns the direction from the reference centroid to the bright one into a
			// multiple of 45 degrees; with no bright component the angle stays 0.
			angle = getAngle(lightPoint,maxPoint);
		}
		
		return angle;
    }
    
    /**
     * Classifies the offset of lightPoint from maxPoint with a 20-pixel dead zone on each axis, in
     * image coordinates where y grows downward. For light (100, 300) and max (200, 200), x is left
     * and y below, giving 225. Offsets inside the dead zone on both axes, or to the right with
     * level y, leave 0.
     */
    private int getAngle(Point lightPoint, Point maxPoint){
    	double delta = 20;
    	int angle = 0;
    	if(lightPoint.x < maxPoint.x - delta){
    		if(lightPoint.y < maxPoint.y - delta){
    			angle = 135;
    		}else if(lightPoint.y > maxPoint.y + delta){
    			angle = 225;
    		}else{
    			angle = 180;
    		}			
    	}else if(lightPoint.x > maxPoint.x + delta){
    		if(lightPoint.y < maxPoint.y - delta){
    			angle = 45;
    		}else if(lightPoint.y > maxPoint.y + delta){
    			angle = 315;
    		}	
    	}else{
    		if(lightPoint.y > maxPoint.y + delta){
    			angle = 270;
    		}
    		if(lightPoint.y < maxPoint.y - delta){
    			angle = 90;
    		}			
    	}
    	
    	return angle;
    }

    /**
     * Applies the matrix from getImgPerspectiveAndRotationRect to the gray image; the output size
     * follows the same max/min rule, so the matrix's corner (width-1, height-1) lands on the last
     * output pixel.
     */
    private Mat imgPerspectiveAndRotation(Mat iMage, Mat rectMat) {
        int width = Math.max(iMage.width(), iMage.height());
        int height = Math.min(iMage.width(), iMage.height());

        Mat imgTransformation = new Mat();
        Imgproc.warpPerspective(iMage, imgTransformation, rectMat, new Size(width, height));
        return imgTransformation;
    }

    /**
     * 获取校正，旋转图形的矩阵
     */
    private Mat getImgPerspectiveAndRotationRect() {
        // Collects the distance from ptMark to each other mark, skipping the mark equal to ptMark
        // and any within 4 pixels of it; length and point stay index-aligned, so an index found in
        // one addresses the other.
        List<Double> length = new ArrayList<>();
        List<Point> point = new ArrayList<>();
        for (int i = 0; i < markPts.size(); i++) {
            if (!markPts.get(i).equals(ptMark)) {
                if (!(Math.sqrt(((ptMark.x - markPts.get(i).x) * (ptMark.x - markPts
                        .get(i).x))
                        + ((ptMark.y - markPts.get(i).y) * (ptMark.y - markPts
                                .get(i).y))) <= 4)) {

                    length.add(Math.sqrt(((ptMark.x - markPts.get(i).x) * (ptMark.x - markPts
                            .get(i).x))
                            + ((ptMark.y - markPts.get(i).y) * (ptMark.y - markPts
                                    .get(i).y))));

                    point.add(markPts.get(i));

                }
            }
        }
        // indexOf returns the first match, so when all distances are equal max and min coincide
        // and the method returns null.
        int max = length.indexOf(Collections.max(length));
        int min = length.indexOf(Collections.min(length));
        int other = 0;
        // other is the index that is neither max nor min. For distances [800, 1628, 1400], max is
        // 1, min is 0 and other is 2.
        if (max == 0 && min == 1) {
            other = 2;
        } else if (max == 0 && min == 2) {
            other = 1;
        } else if (max == 1 && min == 0) {
            other = 2;
        } else if (max == 1 && min == 2) {
            other = 0;
        } else if (max == 2 && min == 0) {
            other = 1;
        } else if (max == 2 && min == 1) {
            other = 0;
        } else {
            return null;
        }

        // Source order: ptMark, the remaining mark, the farthest (diagonal) mark and the nearest
        // mark.
        Point[] src_corners = { ptMark, point.get(other), point.get(max),
                point.get(min) };

        // width is the larger of width() and height(), so the target is always laid out landscape. A 1080
        // by 1920 input gives a 1920 by 1080 target. imgPerspectiveAndRotation must use the same
        // size.
        int width = Math.max(iMage.width(), iMage.height());
        int height = Math.min(iMage.width(), iMage.height());
        Point[] dst_corners = new Point[4];
        // ptMark maps to the bottom-right corner, the remaining mark to bottom-left, the diagonal
        // mark to top-left and the nearest mark to top-right. Because the target is landscape, the
        // shortest distance from ptMark becomes the short right-hand side.
        dst_corners[0] = new Point(width - 1, height - 1);
        dst_corners[1] = new Point(0, height - 1);
        dst_corners[2] = new Point(0, 0);
        dst_corners[3] = new Point(width - 1, 0);

        MatOfPoint2f src = new MatOfPoint2f(),
                dst = new MatOfPoint2f();
        src.fromArray(src_corners);

        dst.fromArray(dst_corners);
        
        // The four point pairs must correspond index by index; the returned 3 by 3 matrix feeds
        // warpPerspective.
        return Imgproc.getPerspectiveTransform(src, dst);
    }

    /**
     * 聚类
     */
    private List<Point> findPoint(Mat img) {

        // 匹配的轮廓组，一个组有两个轮廓<轮廓组index,轮廓index>
        Map<Integer, List<Integer>> matGroup = new HashMap<Integer, List<Integer>>();

        // Centroid of each kept component that joined no existing group, keyed by label; it acts
        // as that group's reference point.
        Map<Integer, Point> ctptMap = new HashMap<Integer, Point>();

        // Bounding box of every component that passes the size filter, keyed by label.
        Map<Integer, Rect> boudRectMap = new HashMap<Integer, Rect>();

        Point ctpt = new Point();

        Mat gray = new Mat();
        
        /******************************降噪处理*******************************/
        Logger2.info("GaussianBlur----","0");
        Imgproc.GaussianBlur(img, gray, new Size(5, 5), 0, 0, 4);
        Logger2.info("GaussianBlur----","1");
        
        /*******************************二进制阈值化*****************************/
        int blockSize = gray.rows()/100*2+1;
        Logger2.info("processThreshold----","0");
        // Block size grows with image height: 1080 rows give 1080 / 100 * 2 + 1 = 21.
        Mat thr = processThreshold(blockSize,gray);
        Logger2.info("processThreshold----","1");
        
        Mat inv = new Mat();
        Logger2.info("bitwise_not----","0");
        // After inversion, the pixels the threshold set to zero become the labelled foreground.
        Core.bitwise_not(thr, inv);

        Logger2.info("bitwise_not----","1");
        Mat labels = new Mat();
        Mat stats = new Mat();
        Mat centroids = new Mat();
        Logger2.info("connectedComponentsWithStats----","0");

        Imgproc.connectedComponentsWithStats(inv, labels, stats, centroids);

        Logger2.info("connectedComponentsWithStats----","1");
        int[] statsValues = new int[5];
        double[] centValues = new double[2];
        
        Rect r = null;
        
        Logger2.info("筛选联通域----","0");
        for (int i = 0; i < stats.rows(); i++) {

            stats.row(i).get(0, 0, statsValues);


            Rect box = new Rect(statsValues[0], statsValues[1], statsValues[2], statsValues[3]);

            // r is taken before the size test; for kept components it is the box compared against
            // earlier references below.
            r = box;

            // 过滤
            if (statsValues[4] < 100 || ((double) statsValues[4] / (inv.width() * inv.height()) > 0.5)) {
                // For a 1920 by 1080 image, components of 100 to 1036800 pixels pass.
                continue;
            }
            boudRectMap.put(i, box);
            
            centroids.row(i).get(0, 0, centValues);

            ctpt = new Point(centValues[0], centValues[1]);

            // 新加入的点
            Point anotherPt = ctpt;

            // 已存在的点
            Point originPt;

            double originLeft;// 避免多次调用
            double originRight;
            double originTop;
            double originBottom;

            double anotherLeft;
            double anotherRight;
            double anotherTop;
            double anotherBottom;

            boolean insideFlag = false;
            boolean centerFlag = false;

            boolean contain = false;

            if (ctptMap.size() > 0) {

                Set<Integer> rectSet = ctptMap.keySet();

                // Each new component is compared with every earlier reference. It joins the first
                // one whose box strictly nests with its own in either direction and whose centroid
                // lies inside the other's box while the other's centroid lies inside its own.
                for (int index : rectSet) {

                    originPt = ctptMap.get(index);

                    originLeft = boudRectMap.get(index).x;
                    originRight = boudRectMap.get(index).x
                            + boudRectMap.get(index).width;
                    originTop = boudRectMap.get(index).y;
                    originBottom = boudRectMap.get(index).y
                            + boudRectMap.get(index).height;

                    anotherLeft = r.x;
                    anotherRight = r.x + r.width;
                    anotherTop = r.y;
                    anotherBottom = r.y + r.height;

                    // 判断矩形互相包含
                    insideFlag = (originLeft < anotherLeft) && (originRight > anotherRight) && (originTop < anotherTop) && (originBottom > anotherBottom);
                    insideFlag |= (originLeft > anotherLeft) && (originRight < anotherRight) && (originTop > anotherTop) && (originBottom < anotherBottom);

                    // 两个中心点都在对方的范围里
                    centerFlag = (originPt.x > anotherLeft) && (originPt.x < anotherRight) && (originPt.y > anotherTop) && (originPt.y < anotherBottom);
                    centerFlag &= (anotherPt.x > originLeft) && (anotherPt.x < originRight) && (anotherPt.y > originTop) && (anotherPt.y < originBottom);

                    if (insideFlag && centerFlag) {
                        // add to container
                        List<Integer> indexC = new ArrayList<Integer>();

                        // A group list starts as [reference label, new label]; a further nested
                        // component is appended, making the list longer than two.
                        if (matGroup.containsKey(index)) {
                            indexC = matGroup.get(index);
                            indexC.add(i);
                        } else {
                            indexC.add(index);
                            indexC.add(i);
                        }
                        matGroup.put(index, indexC);
                        contain = true;
                        break;
                    }
                }
                // A component that joined no group becomes a new reference.
                if (!contain) {
                    ctptMap.put(i, ctpt);
                }
            } else {
                ctptMap.put(i, ctpt);
            }
        }

        // 过滤matGroup，只保留有两个conture的groug
        List<Integer> keyRemove = new ArrayList<>();
        // Only references with exactly one nested partner survive; those with none never got a
        // list, and those with three or more are dropped.
        for (Integer i : matGroup.keySet()) {
            if (matGroup.get(i).size() != 2) {
                keyRemove.add(i);
            }
        }

        if (keyRemove.size() > 0) {
            for (Integer i : keyRemove) {
                matGroup.remove(i);
            }
        }

        // 从matGroup中去除不是定位点的
        keyRemove = new ArrayList<>();

        for (int key : matGroup.keySet()) {

            List<Integer> group = matGroup.get(key);

            int left, right, top, bottom;

            // The group's two components are compared by bounding-box area, and r becomes the
            // larger box.
            int s1 = boudRectMap.get(group.get(0)).width * boudRectMap.get(group.get(0)).height;
            int s2 = boudRectMap.get(group.get(1)).width * boudRectMap.get(group.get(1)).height;

            r = boudRectMap.get(group.get(0));

            if (s1 < s2) {
                r = boudRectMap.get(group.get(1));
            }

            Point c = ctptMap.get(group.get(0));

            if (s1 < s2) {
                c = ctptMap.get(group.get(1));
            }

            left = (int) c.x;
            top = (int) c.y;

                // Scans run from the centroid to one pixel past the larger box's right edge, then
                // its bottom edge.
                right = r.x + r.width + 1;
                bottom = r.y + r.height + 1;

            // 从中心向右、向下各统计一次黑白变化次数，定位点应为3次
            int changeNum = 0;
            // colorChangeCount advances at most one step per pixel through below 50, above 200,
            // below 50, above 200; a mark must finish the horizontal scan exactly at step 3, and
            // then the vertical scan too.
            for (int i = left; i <= right; i++) {

                changeNum = colorChangeCount(inv, i, (int) c.y, changeNum);
            }
            if (changeNum != 3) {
                keyRemove.add(key);
                continue;
            } else {
                changeNum = 0;
                for (int i = top; i <= bottom; i++) {

                    changeNum = colorChangeCount(inv, (int) c.x, i, changeNum);
                }
                if (changeNum != 3) {
                    keyRemove.add(key);
                }
            }
        }

        if (keyRemove.size() > 0) {

            for (Integer i : keyRemove) {
                matGroup.remove(i);
            }
        }

        List<Point> ptDetected = new ArrayList<>();
        // 上下左右的标记点
        if (matGroup.size() < 4) {

            // Fewer than four verified groups can't supply one mark per quadrant.
            return null;

        } else {

            Map<Integer, List<Integer>> uplefts = new HashMap<>();
            Map<Integer, List<Integer>> uprights = new HashMap<>();
            Map<Integer, List<Integer>> downlefts = new HashMap<>();
            Map<Integer, List<Integer>> downrights = new HashMap<>();

            int imgLwidth = inv.cols();
            int imgLheight = inv.rows();

            for (int index : matGroup.keySet()) {

                Point ct = ctptMap.get(index);

                // Quadrants use strict comparisons against half the width and height (integer
                // division), so a centroid exactly on a midline falls into no quadrant.
                if ((ct.x < (imgLwidth / 2)) && (ct.y < (imgLheight / 2))) {

                    // 左上角的白色方块轮廓
                    uplefts.put(index, matGroup.get(index));
                } else if ((ct.x > (imgLwidth / 2)) && (ct.y < (imgLheight / 2))) {

                    // 右上
                    uprights.put(index, matGroup.get(index));

                } else if ((ct.x < (imgLwidth / 2)) && (ct.y > (imgLheight / 2))) {

                    // 左下
                    downlefts.put(index, matGroup.get(index));

                } else if ((ct.x > (imgLwidth / 2)) && (ct.y > (imgLheight / 2))) {

                    // 右下
                    downrights.put(index, matGroup.get(index));

                }

            }

            // Every quadrant needs at least one candidate, or no corner order can be built.
            if ((uplefts.size() < 1) || (uprights.size() < 1)
                    || downlefts.size() < 1 || downrights.size() < 1) {

                return null;
            } else {

                ptDetected = new ArrayList<>();
                List<Integer> indexC = new ArrayList<>();
                Point adoptPt;

                double dist;
                double distForCompare = Double.MAX_VALUE;
                int adoptIndex = -1;

                // 寻找最佳矩阵组 ，uplefts
                adoptIndex = -1;
                distForCompare = Double.MAX_VALUE;
                // In each quadrant the candidate nearest that image corner wins: (0, 0), (width,
                // 0), (0, height) and (width, height) in turn. Upper-left centroids (50, 60) and
                // (300, 200) give distances of about 78 and 361, so the first is chosen.
                for (Integer index : uplefts.keySet()) {
                    adoptPt = ctptMap.get(index);
                    dist = Math.sqrt(adoptPt.x * adoptPt.x + adoptPt.y * adoptPt.y);
                    if (dist < distForCompare) {
                        distForCompare = dist;
                        adoptIndex = index;
                    }
                }

                indexC.add(adoptIndex);

                // 寻找最佳矩阵组 uprights
                adoptIndex = -1;
                distForCompare = Double.MAX_VALUE;
                for (Integer index : uprights.keySet()) {
                    adoptPt = ctptMap.get(index);
                    dist = Math.sqrt((imgLwidth - adoptPt.x)
                            * (imgLwidth - adoptPt.x) + (adoptPt.y * adoptPt.y));
                    if (dist < distForCompare) {
                        distForCompare = dist;
                        adoptIndex = index;
                    }
                }

                indexC.add(adoptIndex);

                // 寻找最佳矩阵组 downlefts
                adoptIndex = -1;
                distForCompare = Double.MAX_VALUE;
                for (Integer index : downlefts.keySet()) {
                    adoptPt = ctptMap.get(index);
                    dist = Math.sqrt((adoptPt.x * adoptPt.x)
                            + ((imgLheight - adoptPt.y) * (imgLheight - adoptPt.y)));
                    if (dist < distForCompare) {
                        distForCompare = dist;
                        adoptIndex = index;
                    }
                }

                indexC.add(adoptIndex);

                // 寻找最佳矩阵组 downrihgjts
                adoptIndex = -1;
                distForCompare = Double.MAX_VALUE;
                for (Integer index : downrights.keySet()) {
                    adoptPt = ctptMap.get(index);
                    dist = Math.sqrt(((imgLwidth - adoptPt.x))
                            * (imgLwidth - adoptPt.x) + (imgLheight - adoptPt.y)
                            * (imgLheight - adoptPt.y));
                    if (dist < distForCompare) {
                        distForCompare = dist;
                        adoptIndex = index;
                    }
                }

                indexC.add(adoptIndex);

                // 把最合适的元组索引列表放入二维码元素列表
                int markIndex;
                // Double.MIN_VALUE is the smallest positive double, so any group with a positive
                // area replaces the initial value.
                double maxArea = Double.MIN_VALUE;

                int adoptMarkIndex = -1;

                for (int index : indexC) {
                    // 得到所对应现实上的整片轮廓，求取面积大的对应的点为校正点
                    double area;

                    int[] statsValuesMark = new int[5];
                    int[] statsValuesMark2 = new int[5];

                    List<Integer> list = matGroup.get(index);

                    stats.row(list.get(0)).get(0, 0, statsValuesMark);
                    stats.row(list.get(1)).get(0, 0, statsValuesMark2);
                    // area is the smaller bounding-box area of the group's two components, and
                    // ptMark comes from the group whose smaller box is largest. Smaller boxes of
                    // 30 by 30 and 40 by 40 give 900 and 1600, so the second group wins.
                    area = (statsValuesMark[2] * statsValuesMark[3] > statsValuesMark2[2] * statsValuesMark2[3]) ? statsValuesMark2[2] * statsValuesMark2[3] : statsValuesMark[2] * statsValuesMark[3];

                    if (area > maxArea) {
                        adoptMarkIndex = index;
                        maxArea = area;
                    }

                    markIndex = index;

                    // ptDetected keeps the quadrant order upper-left, upper-right, lower-left,
                    // lower-right.
                    ptDetected.add(new Point(ctptMap.get(markIndex).x, ctptMap.get(markIndex).y));
                }

                // ptMark is one object for the life of the instance, so its coordinates are
                // overwritten rather than replaced.
                ptMark.x = ctptMap.get(adoptMarkIndex).x;
                ptMark.y = ctptMap.get(adoptMarkIndex).y;

            }

            Logger2.info("筛选联通域----","1");
            return ptDetected;
        }
    }

    /**
     * Advances a four-step counter by one when the sampled pixel matches the level the current
     * step waits for: steps 0 and 2 wait for a value below 50, steps 1 and 3 for one above 200.
     * Values from 50 to 200, or a count of 4, leave it unchanged.
     */
    private int colorChangeCount(Mat img, int i, int j, int changeNum) {

        // The sample is read as img.get(j, i), so i is the column and j the row, matching calls of
        // the form colorChangeCount(inv, x, y).
        double[] point = img.get(j, i);

        // When get yields null, as for coordinates outside the Mat, the count is returned as it
        // was, so a scan running past the edge stops counting.
        if(point == null || point.length == 0){
            return changeNum;
        }

        if (changeNum == 0) {

            if (point[0] < 50) {

                changeNum += 1;

            }
        } else if (changeNum == 1) {

            if (point[0] > 200) {
                changeNum += 1;
            }
        } else if (changeNum == 2) {

            if (point[0] < 50) {
                changeNum += 1;
            }
        } else if (changeNum == 3) {

            if (point[0] > 200) {
                changeNum += 1;
            }

        }

        return changeNum;
    }


    /**
     * Callers choose blockSize: 73 for black points, rows()/100*2+1 elsewhere.
     */
    private Mat processThreshold(int blockSize, Mat img) {
        Mat thr = new Mat();

        // 255 is the value written for pixels that pass the local test and 3 is the constant
        // offset; blockSize is the odd neighbourhood side.
        Imgproc.adaptiveThreshold(img, thr, 255, 0, 0, blockSize, 3);

        return thr;
    }

    private Mat getGrayMat(Mat mat) {

        Mat grayMat = new Mat();

        // Collapses the input to one channel so thresholding and component labelling work on gray
        // levels.
        Imgproc.cvtColor(mat, grayMat, 6);

        return grayMat;
    }

    // 拍照获取到的图片进行处理
    private Mat imagetoMat(Bitmap bitmap) {

        Mat mt = new Mat();
        // Utils.bitmapToMat fills a four-channel 8-bit RGBA Mat.
        Utils.bitmapToMat(bitmap, mt);
        return mt;
    }

    /**
     * Builds a detached copy with new Point keys and new ResultInfo objects carrying only exist
     * and sn, so later writes to prmp don't reach the caller. With an empty map it returns a fresh
     * ImageResultInfo with no bounds or angle copied.
     */
    private ImageResultInfo copyResult(ImageResultInfo copyResult){
    	ImageResultInfo copy = new ImageResultInfo();
    	if(copyResult.getPointResultInfoMap().size() > 0){
    		Map<android.graphics.Point, ResultInfo> pointResultInfoMap = new HashMap<android.graphics.Point, ResultInfo>();
    		copy.setAngle(copyResult.getAngle());
    		copy.setMinCol(copyResult.getMinCol());
    		copy.setMaxCol(copyResult.getMaxCol());
    		copy.setMinRow(copyResult.getMinRow());
    		copy.setMaxRow(copyResult.getMaxRow());
    		android.graphics.Point p1;
    		ResultInfo resultInfo;
    		Set<android.graphics.Point> result = copyResult.getPointResultInfoMap().keySet();
    		for(android.graphics.Point p : result){
    			    p1 = new android.graphics.Point(p.x,p.y);
    			    resultInfo = new ResultInfo();
    			    resultInfo.setExist(copyResult.getPointResultInfoMap().get(p).isExist());
    			    resultInfo.setSn(copyResult.getPointResultInfoMap().get(p).getSn());
    			    pointResultInfoMap.put(p1, resultInfo);
    		}
			copy.setPointResultInfoMap(pointResultInfoMap);
    	}
    	return copy;
    }

    /**
     * 获取最大行数，最大列数
     */
    private ImageResultInfo getColsAndRows(ImageResultInfo copyResult){
    	// Bounds start inverted, with max at 0 and min at the last column 9 and last row 5, then
    	// tighten over each tile with a dark blob or a code. Qualifying tiles (1, 2) and (4, 7)
    	// give rows 1 to 4 and columns 2 to 7; with no qualifying tile, min stays above max.
    	copyResult.setMaxCol(0);
    	copyResult.setMaxRow(0);
    	copyResult.setMinCol(9);
    	copyResult.setMinRow(5);
		Map<android.graphics.Point, ResultInfo> pointResultInfoMap = copyResult.getPointResultInfoMap();
    	for(android.graphics.Point p : pointResultInfoMap.keySet()){
    		ResultInfo info = pointResultInfoMap.get(p);
    		// The condition reduces to isExist() or a non-null sn.
    		if(info.isExist() || (info.getSn() != null && !info.isExist())){
				if(p.x > copyResult.getMaxRow()){
					copyResult.setMaxRow(p.x);
				}
				if(p.y > copyResult.getMaxCol()){
					copyResult.setMaxCol(p.y);
				}
				if(p.x < copyResult.getMinRow()){
					copyResult.setMinRow(p.x);
				}
				if(p.y < copyResult.getMinCol()){
					copyResult.setMinCol(p.y);
				}
			}
    	}
    	Logger2.info(TAG, "maxCols："+copyResult.getMaxCol()+"maxRows："+copyResult.getMaxRow()+"MinCols："+copyResult.getMinCol()+"minRows："+copyResult.getMinRow());
    	return copyResult;
    }
    
    /**
     * Mutable holder pairing an upright Rect with a RotatedRect; both start null.
     */
    public static class RectRet {
        private Rect rect;
        private RotatedRect rotatedRect;

        public Rect getRect() {
            return rect;
        }

        public void setRect(Rect rect) {
            this.rect = rect;
        }

        public RotatedRect getRotatedRect() {
            return rotatedRect;
        }

        public void setRotatedRect(RotatedRect rotatedRect) {
            this.rotatedRect = rotatedRect;
        }
    }
    /**
     * A null Mat gives a null Bitmap. The Bitmap is mat.cols() wide and mat.rows() high.
     */
    public static Bitmap mat2Bitmap(Mat mat) {
		Bitmap bmp = null;
		if (mat != null) {
			bmp = Bitmap.createBitmap(mat.cols(), mat.rows(),Bitmap.Config.ARGB_8888);
			if (bmp != null) {
				Utils.matToBitmap(mat, bmp);
			}
		}
		return bmp;
    }
    
 // 将Mat转换成二维码数据
 	private String getQRTestResult(Mat mat) {// to qrcode
 		// The Mat is turned back into a Bitmap because the decoder reads pixels through
 		// BitmapLuminanceSource.
 		Bitmap croppedImage = mat2Bitmap(mat);

 		MultiFormatReader multiFormatReader = new MultiFormatReader();

 		// 解码的参数
 		Hashtable<DecodeHintType, Object> hints = new Hashtable<>(2);
 		// 可以解析的编码类型
 		Vector<Object> decodeFormats = new Vector<Object>();
 		// decodeFormats was just created empty, so this branch always runs and the allowed formats
 		// are the 1D, QR and Data Matrix groups from DecodeFormatManager.
 		if (decodeFormats == null || decodeFormats.isEmpty()) {
 			decodeFormats = new Vector<Object>();

 			// 这里设置可扫描的类型，我这里选择了都支持
 			decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
 			decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
 			decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
 		}
 		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
 		multiFormatReader.setHints(hints);

 		// 开始对图像资源解码
 		Result rawResult = null;
 		// decodeWithState keeps the hints set above instead of resetting them; any decode failure,
 		// including no code found, is logged and leaves rawResult null.
 		try {
 			rawResult = multiFormatReader
 					.decodeWithState(new BinaryBitmap((new HybridBinarizer(new BitmapLuminanceSource(
 							croppedImage)))));
 		} catch (Exception ex) {
 			Logger2.logException(TAG, "result", ex);
 		}

 		if (rawResult != null) {
 			return rawResult.getText();// 得到二维码中的信息
 		} else {
 			return null;
 		}
 	}
	
	/**
	 * 更新字符串列表框
	 */
	private void updateListBox(final Point pt, String result, int num) {

		// pt.x is the row and pt.y the column, matching the prmp key. The method needs a prmp
		// entry for that key, plus the codeRegionLocs and codeResultSubDone entries that
		// updateView writes before starting the thread.
		int row = (int)pt.x;
		int col = (int)pt.y;
		
        android.graphics.Point p = new android.graphics.Point(row,col);
        if(prmp.get(p).isExist()){
			// Labels sit 156 pixels right of the tile's left edge at half its height. Font scale
			// is width * 2 / 156 in integer math, so a 312-pixel-wide tile gets scale 4 and
			// thickness 312 / 156 * 5 = 10.
			Imgproc.putText(draw, "BP", new Point(codeRegionLocs.get(pt).x + 156, codeRegionLocs.get(pt).y + codeRegionLocs.get(pt).height / 2), 0, codeRegionLocs.get(pt).width * 2 / 156, new Scalar(0, 255, 0), codeRegionLocs.get(pt).width / 156 * 5);
        }else if(codeResultSubDone.get(pt)){
    		Imgproc.putText(draw, "OK", new Point(codeRegionLocs.get(pt).x + 156, codeRegionLocs.get(pt).y + codeRegionLocs.get(pt).height / 2), 0, codeRegionLocs.get(pt).width * 2 / 156, new Scalar(0, 255, 0), codeRegionLocs.get(pt).width / 156 * 5);
        }else{
    		Imgproc.putText(draw, "NG", new Point(codeRegionLocs.get(pt).x + 156, codeRegionLocs.get(pt).y + codeRegionLocs.get(pt).height / 2), 0, codeRegionLocs.get(pt).width * 2 / 156, new Scalar(0, 255, 0), codeRegionLocs.get(pt).width / 156 * 5);
        }
		
		// The whole canvas is converted again after each label, replacing matDatas[0].
		matDatas[0] = mat2Bitmap(draw);

		// Shows how many tiles have an entry in codeResult out of ROWS * COLS = 60, for example
		// 12/60.
		textViewNum1.setText(num+"/"+ROWS*COLS);
	}

}
