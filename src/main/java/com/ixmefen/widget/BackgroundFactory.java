/*
 * Builds the state-dependent backgrounds (StateListDrawables) that buttons, check boxes, radio
 * buttons and icon buttons use. Each public factory first stores the caller's application context
 * in context_ and sets up corner radii and a padding rectangle. It then calls one private builder
 * per visual state; each builder returns a LayerDrawable of a coloured shape, an optional border,
 * optional bitmaps placed by gravity, and a transparent padding-only layer. One of the selector
 * helpers then maps view states to those layers. The builders read resources only through
 * context_, so they work only after a public factory has set it.
 */
package com.ixmefen.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.ixmefen.base.R;
import com.ixmefen.utility.Dimension;

/**
 * The class is never instantiated and serves only as a holder for static factories. Extending View
 * lets CreateSelector use View's protected state-set constants such as PRESSED_ENABLED_STATE_SET.
 */
public class BackgroundFactory extends View {
	
	/**
	 * This is shared by every layer builder. Each public factory overwrites it with its caller's
	 * application context before building layers, so it keeps no page alive.
	 */
	private static Context context_ = null;
	
	//按钮背景样式选择
	private static final int IndicatorBtnBkg = 1;		//带箭头指示的按钮背景
	/**
	 * Both mode values lead to the same right padding in CreateBkgDrawable. Only this mode also
	 * gets a bottom padding, taken from the two expansion arguments.
	 */
	private static final int TopIndicatorBtnBkg = 2;	//指示箭头在按钮上方的按钮的背景
	/**
	 * The checkbox and radio builders compare a resource ID against this value. A match leaves out
	 * the bitmap layer and gives one fewer layer. The other builders always load their resource,
	 * so they cannot take it.
	 */
	public static int NO_INDICATORS = -1;	//无指示箭头designator
	
	//箭头指示的位置
	public enum ArrowPos {
		/**
		 * All eight positions set a bitmap gravity in SetBitmapDrawableLocation. In the checkbox
		 * and radio builders only the four side positions reserve text padding; the four corner
		 * positions reserve none.
		 */
		LEFT,
		TOP,
		RIGHT,
		BOTTOM,
		TOP_LEFT,
		TOP_RIGHT,
		BOTTOM_RIGHT,
		BOTTOM_LEFT
	};   
	
	/**
	 * This is the right padding for indicator buttons and radio buttons, and both the left and
	 * right padding for icon-indicator buttons.
	 */
	private static final int PADDING_VALUE = Dimension.dip2px(10);		//默认的箭头两边的padding值
	/**
	 * Paint.setStrokeWidth takes this value directly, so the border is one pixel wide and no
	 * density conversion applies.
	 */
	private static final int STROKE_WIDTH = 1;			//默认的按钮边框粗细值
	private static final int TEXT_PADDING = Dimension.dip2px(5);		//默认的文字边界值
	private static final int DRIBBLE_TEXT_PADDING_LEFT = Dimension.dip2px(3);	//dribble按钮文字边界值
	private static final int CHECKBOX_TEXT_PADDING_LEFT = Dimension.dip2px(15);	//checkbox按钮文字边界值
	private static final int CHECKBOX_TEXT_PADDING_RIGHT = Dimension.dip2px(15);	//checkbox按钮文字边界值
	private static final int CHECKBOX_TEXT_PADDING_BOTTOM = Dimension.dip2px(7);	//checkbox按钮文字边界值
	private static final int CHECKBOX_TEXT_PADDING_TOP = Dimension.dip2px(7);	//checkbox按钮文字边界值
	/**
	 * The same radius is used for all eight corner values of the checkbox shape, so every corner
	 * is rounded equally.
	 */
	private static final int CHECKBOX_BUTTON_CORNER = Dimension.dip2px(5);	//checkbox按钮圆角半径
	
	/**
	 * The constructors are private and unused by the factories, so callers reach this class only
	 * through its static methods.
	 */
	private BackgroundFactory(Context context) {
		super(context);
	}
	
	private BackgroundFactory(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	private BackgroundFactory(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	//创建指定风格的Drawable
	private static Drawable CreateBkgDrawable(Context context, int mode, float[] outer, int iNorExpansion, 
			int iFocExpansion, int[] resIDs, ArrowPos pos){
		// context_ must be set before any builder runs, because every builder reads colours and
		// bitmaps through it.
		context_ = context.getApplicationContext();
		
		Rect padding_rect = new Rect();
		// Only the right and bottom edges can get non-zero padding here. Any mode other than the
		// two known ones gives zero padding.
		switch (mode) {
		case IndicatorBtnBkg:
			padding_rect.left = 0;
			padding_rect.top = 0;
			padding_rect.right = BackgroundFactory.PADDING_VALUE;
			padding_rect.bottom = 0;
			break;
		case TopIndicatorBtnBkg:
			padding_rect.left = 0;
			padding_rect.top = 0;
			padding_rect.right = BackgroundFactory.PADDING_VALUE;
			// Example: iNorExpansion 6 and iFocExpansion 2 give a bottom padding of
			// Dimension.dip2px(4). Equal values give dip2px(0).
			padding_rect.bottom = Dimension.dip2px(iNorExpansion - iFocExpansion);
			break;
		default:
			padding_rect.left = 0;
			padding_rect.top = 0;
			padding_rect.right = 0;
			padding_rect.bottom = 0;
			break;
		}
		// resIDs needs at least three entries: index 0 for pressed, index 1 for focused and index
		// 2 for normal. The same padding_rect object is shared by all three layer lists.
		LayerDrawable layerList = CreateLayerList(outer, resIDs[0], pos, padding_rect);
		LayerDrawable focusedLayerList = BackgroundFactory.CreateFocusedLayerList(outer, resIDs[1], pos, padding_rect);
		LayerDrawable normalLayerList = BackgroundFactory.CreateNormalLayerList(outer, resIDs[2], pos, padding_rect);
		
		// CreateSelector chooses among the three lists by pressed, focused and enabled state.
		return CreateSelector(layerList, focusedLayerList, normalLayerList);
	}

	//创建带箭头指示的Button的Drawable，resIDs[0]:按下状态箭头指示图片id,resIDs[1]:FOCUS状态箭头指示图片id,
	//resIDs[2]:默认状态箭头指示的图片id
	public static Drawable CreateIndicatorBtnBkg(Context context, float[] outer, int[] resIDs, ArrowPos pos){
		// A null outer becomes eight zero radii, which gives square corners. RoundRectShape and
		// setCornerRadii both need eight values, two per corner.
		float[] fOuterCorner = outer;
		if (fOuterCorner == null){
			fOuterCorner = new float[]{ 0, 0, 0, 0, 0, 0, 0, 0 };
		}
		
		return CreateBkgDrawable(context, BackgroundFactory.IndicatorBtnBkg, fOuterCorner, 0, 0, resIDs, pos);
	}
	
	//创建带箭头指示的CheckBox Button的Drawable，resIDs[0]:未选中按下状态指示图片id,resIDs[1]:未选中状态指示图片id,
	//resIDs[2]:选中按下状态指示图片id,resIDs[3]:选中状态指示图片id
	public static Drawable CreateCheckBoxBtnBkg(Context context, int[] resIDs, ArrowPos pos){
		// Eight equal radii, an x and y pair for each of the four corners.
		float[] outer = {BackgroundFactory.CHECKBOX_BUTTON_CORNER, BackgroundFactory.CHECKBOX_BUTTON_CORNER, 
				BackgroundFactory.CHECKBOX_BUTTON_CORNER,BackgroundFactory. CHECKBOX_BUTTON_CORNER, 
				BackgroundFactory.CHECKBOX_BUTTON_CORNER, BackgroundFactory.CHECKBOX_BUTTON_CORNER, 
				BackgroundFactory.CHECKBOX_BUTTON_CORNER, BackgroundFactory.CHECKBOX_BUTTON_CORNER};
		
		context_ = context.getApplicationContext();
		
		// The Rect constructor takes the values in left, top, right, bottom order.
		Rect padding_rect = new Rect(BackgroundFactory.CHECKBOX_TEXT_PADDING_LEFT, BackgroundFactory.CHECKBOX_TEXT_PADDING_TOP, 
				BackgroundFactory.CHECKBOX_TEXT_PADDING_RIGHT, BackgroundFactory.CHECKBOX_TEXT_PADDING_BOTTOM);
		
		// Each pair holds a top colour and then a bottom colour for a TOP_BOTTOM gradient. The low
		// pair is used for the pressed states and the high pair for the resting states.
		int[] low = new int[2];
		low[0] = context.getResources().getColor(R.color.transparent_low_light);
		low[1] = context.getResources().getColor(R.color.transparent_low_dark);
		
		int[] high = new int[2];
		high[0] = context.getResources().getColor(R.color.transparent_light);
		high[1] = context.getResources().getColor(R.color.transparent_dark);
		
		// resIDs needs four entries: unchecked-pressed, unchecked, checked-pressed and checked.
		// Any of them may be NO_INDICATORS to leave out the image.
		LayerDrawable uncheckedPressedLayerList = CreateCheckBoxLayerList(outer, resIDs[0], pos, padding_rect, low);
		LayerDrawable uncheckedLayerList = CreateCheckBoxLayerList(outer, resIDs[1], pos, 
				padding_rect, high);
		LayerDrawable checkedPressedLayerList = CreateCheckBoxLayerList(outer, resIDs[2], pos, padding_rect, low);
		LayerDrawable checkedLayerList = CreateCheckBoxLayerList(outer, resIDs[3], pos, 
				padding_rect, high);
		
		// CreateSelector3 requires the enabled state for every entry, so a disabled check box
		// matches none of these lists.
		return CreateSelector3(uncheckedPressedLayerList, uncheckedLayerList, checkedPressedLayerList, checkedLayerList);
	}
	
	//创建带箭头指示的RadioButton Button的Drawable，resIDs[0]:未选中按下状态指示图片id,resIDs[1]:未选中状态指示图片id,
	//resIDs[2]:选中按下状态指示图片id,resIDs[3]:选中状态指示图片id
	public static Drawable CreateRadioButtonBkg(Context context, float[] outer, int[] resIDs, ArrowPos pos){
		// A null outer is replaced with a new zero array. A non-null array from the caller is used
		// as given.
		if (outer == null){
			outer = new float[]{ 0, 0, 0, 0, 0, 0, 0, 0 };
		}
		
		context_ = context.getApplicationContext();
		
		// A right padding of PADDING_VALUE applies to all four radio states.
		Rect padding_rect = new Rect(0, 0, BackgroundFactory.PADDING_VALUE, 0);
		
		// Passing null colours makes the pressed builder fall back to the button_light to
		// button_dark gradient.
		LayerDrawable uncheckedPressedLayerList = CreateUncheckedPressedLayerList(outer, resIDs[0], pos, padding_rect, null);
		LayerDrawable uncheckedLayerList = CreateUncheckedNormalLayerList(outer, resIDs[1], pos, 
				padding_rect);
		LayerDrawable checkedPressedLayerList = CreateCheckedPressedLayerList(outer, resIDs[2], pos, padding_rect, null);
		LayerDrawable checkedLayerList = CreateCheckedNormalLayerList(outer, resIDs[3], pos, 
				padding_rect);
		
		return CreateSelector3(uncheckedPressedLayerList, uncheckedLayerList, checkedPressedLayerList, checkedLayerList);
	}
	
	/**
	 * resIDs needs three entries: pressed, enabled and disabled. Corners are square and no outer
	 * padding is added.
	 */
	public static Drawable CreateIconBtnBkg(Context context, int[] resIDs){
		float[] outer = { 0, 0, 0, 0, 0, 0, 0, 0 };
		
		context_ = context.getApplicationContext();
		
		Rect padding_rect = new Rect(0, 0, 0, 0);
		
		LayerDrawable pressedLayerList = CreateIconPressedLayerList(outer, resIDs[0], padding_rect);
		LayerDrawable normalLayerList = CreateIconNormalLayerList(outer, resIDs[1], padding_rect);
		LayerDrawable disableLayerList = CreateIconDisableLayerList(outer, resIDs[2], padding_rect);
		
		// CreateSelector2 adds the disabled image under a "not enabled" entry, so a disabled icon
		// button still shows a layer.
		return CreateSelector2(pressedLayerList, normalLayerList, disableLayerList);
	}
	
	//创建带箭头指示的Button的Drawable
	public static Drawable CreateIconIndicatorBtnBkg(Context context, float[] outer, 
			int[] resIDs, int[] designators, ArrowPos designator_pos){
		// As in the other factories, null corner radii become eight zeros.
		if (outer == null){
			outer = new float[]{ 0, 0, 0, 0, 0, 0, 0, 0 };
		}
		
		context_ = context.getApplicationContext();
		
		// The left and right padding are both PADDING_VALUE, so the icon and the arrow each get
		// side spacing before their own reserved widths.
		Rect padding_rect = new Rect(BackgroundFactory.PADDING_VALUE, 0, BackgroundFactory.PADDING_VALUE, 0);
		
		// resIDs and designators each need three entries in pressed, focused, normal order. No
		// entry may be NO_INDICATORS, because every builder loads both bitmaps.
		LayerDrawable pressedLayerList = CreateIconIndicatorPressedLayerList(outer, resIDs[0], designators[0], designator_pos, padding_rect);
		LayerDrawable focusedLayerList = BackgroundFactory.CreateIconIndicatorFocusedLayerList(outer, resIDs[1], designators[1], designator_pos, padding_rect);
		LayerDrawable normalLayerList = BackgroundFactory.CreateIconIndicatorNormalLayerList(outer, resIDs[2], designators[2], designator_pos, padding_rect);
		
		return CreateSelector(pressedLayerList, focusedLayerList, normalLayerList);
	}

	
	//创建指示箭头在按钮上的Button的Drawable
	public static Drawable CreateTopIndicatorBtnBkg(Context context, float[] outer, int iNorExpansion, 
			int iFocExpansion, int[] resIDs, ArrowPos pos){
		// This copies the null check from CreateIndicatorBtnBkg and then goes through the same
		// CreateBkgDrawable path, with the top-indicator mode.
		float[] fOuterCorner = outer;
		if (fOuterCorner == null){
			fOuterCorner = new float[]{ 0, 0, 0, 0, 0, 0, 0, 0 };
		}
		
		return CreateBkgDrawable(context, BackgroundFactory.TopIndicatorBtnBkg, fOuterCorner, iNorExpansion, 
				iFocExpansion, resIDs, pos);
	}
	
	//创建不带箭头指示的Button的Drawable
	public static Drawable CreateButtonBkg(Context context, float[] outer){
		// A button without an image needs no resource IDs. Only its corners vary.
		float[] fOuterCorner = outer;
		if (fOuterCorner == null){
			fOuterCorner = new float[]{ 0, 0, 0, 0, 0, 0, 0, 0 };
		}
		
		context_ = context.getApplicationContext();
		
		Rect padding_rect = new Rect(0, 0, 0, 0);
		
		// Pressed shows a gradient, focused shows a light fill with a dark border, and normal
		// shows a plain light fill.
		LayerDrawable layerList = BackgroundFactory.CreateDefaultLayerList(fOuterCorner, padding_rect);
		LayerDrawable focusedLayerList = BackgroundFactory.CreateDefaultFocusedLayerList(fOuterCorner, padding_rect);
		LayerDrawable normalLayerList = BackgroundFactory.CreateDefaultNormalLayerList(fOuterCorner, padding_rect);
		
		return CreateSelector(layerList, focusedLayerList, normalLayerList);
	}
	
	private static LayerDrawable CreateCheckBoxLayerList(float[] outer, int resID, ArrowPos pos, Rect padding_rect, int[] colors){
		// There are five layers with an image: gradient, content, border, bitmap and padding area.
		// With NO_INDICATORS there are four, and the padding area moves to index 3.
		int iDrawable = 5;
		if(BackgroundFactory.NO_INDICATORS == resID){
			iDrawable = 4;
		}
		
		// One RoundRectShape is shared by the content and border layers, so both follow the same
		// corner radii.
		RoundRectShape rr = new RoundRectShape(outer, null, null); 
		Drawable[] drawables = new Drawable[iDrawable];
		
		//renderer
		int[] gradient_colors = null;
		// A null colours array falls back to the button gradient. Otherwise the caller's pair is
		// used as given.
		if(colors == null){
    		gradient_colors = new int[2];
    		gradient_colors[0] = context_.getResources().getColor(R.color.button_light);
    		gradient_colors[1] = context_.getResources().getColor(R.color.button_dark);
		} else {
    		gradient_colors = colors;
		}
		// setCornerRadii makes the gradient follow the same rounded outline as the shape layers.
		GradientDrawable renderer = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradient_colors);
		renderer.setCornerRadii(outer);
		drawables[0] = renderer;
		
		//Content
		ShapeDrawable content = new ShapeDrawable(rr);
		// The content layer is fully transparent, so the gradient under it shows through.
		content.getPaint().setColor(Color.TRANSPARENT);
		drawables[1] = content;
		
		//border
		ShapeDrawable border = new ShapeDrawable(rr);
		border.getPaint().setColor(context_.getResources().getColor(R.color.splitor));
		border.getPaint().setStyle(Paint.Style.STROKE);  
		border.getPaint().setStrokeWidth(BackgroundFactory.STROKE_WIDTH);
		// The text padding is set on the border layer here. LayerDrawable by default adds up its
		// layers' paddings, so this padding combines with the padding area added later.
		border.setPadding(padding_rect);
		drawables[2] = border;

		if(BackgroundFactory.NO_INDICATORS != resID){
			// The resource must be a bitmap. Any other drawable type makes this cast throw
			// ClassCastException.
			BitmapDrawable bp = (BitmapDrawable)context_.getResources().getDrawable(resID);
			int image_width = bp.getIntrinsicWidth();
			int image_height = bp.getIntrinsicHeight();
			
			drawables[3] = SetBitmapDrawableLocation(pos, bp);
			
			Rect padding = new Rect();
			// This reserves room for the image on its own side. Example: a 24-pixel-wide image at
			// LEFT gives a left padding of 24 + TEXT_PADDING. Corner positions fall to default and
			// reserve nothing.
			switch(pos){
			case LEFT: 
				padding.left = image_width + BackgroundFactory.TEXT_PADDING;
				break;
			case TOP:
				padding.top = image_height + BackgroundFactory.TEXT_PADDING;
				break;
			case RIGHT:
				padding.right = image_width + BackgroundFactory.TEXT_PADDING;
				break;
			case BOTTOM:
				padding.bottom = image_height + BackgroundFactory.TEXT_PADDING;
				break;
			default:
				break;
			}
			// This layer is transparent and only adds padding. It keeps the view's text clear of
			// the image.
			drawables[4] = SetContentArea(padding.left, padding.top, padding.right, padding.bottom);
		} else {
			// With no image the last layer adds zero padding, so only padding_rect applies.
			drawables[3] = SetContentArea(0, 0, 0, 0);
		}
		
		return new LayerDrawable(drawables);
	}
	
	private static LayerDrawable CreateUncheckedPressedLayerList(float[] outer, int resID, ArrowPos pos, Rect padding_rect, int[] colors){
		// The layout is the same as CreateCheckBoxLayerList but without the border layer. That
		// gives four layers with an image and three without, and padding_rect goes on the content
		// layer instead.
		int iDrawable = 4;
		if(BackgroundFactory.NO_INDICATORS == resID){
			iDrawable = 3;
		}
		
		RoundRectShape rr = new RoundRectShape(outer, null, null); 
		Drawable[] drawables = new Drawable[iDrawable];
		
		//renderer
		int[] gradient_colors = null;
		if(colors == null){
    		gradient_colors = new int[2];
    		gradient_colors[0] = context_.getResources().getColor(R.color.button_light);
    		gradient_colors[1] = context_.getResources().getColor(R.color.button_dark);
		} else {
    		gradient_colors = colors;
		}
		GradientDrawable renderer = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradient_colors);
		renderer.setCornerRadii(outer);
		drawables[0] = renderer;
		
		//Content
		ShapeDrawable content = new ShapeDrawable(rr);
		content.getPaint().setColor(Color.TRANSPARENT);
		content.setPadding(padding_rect);
		drawables[1] = content;
		
		// The side-based padding switch below matches the checkbox builder.
		if(BackgroundFactory.NO_INDICATORS != resID){
			BitmapDrawable bp = (BitmapDrawable)context_.getResources().getDrawable(resID);
			int image_width = bp.getIntrinsicWidth();
			int image_height = bp.getIntrinsicHeight();
			
			drawables[2] = SetBitmapDrawableLocation(pos, bp);
			
			Rect padding = new Rect();
			switch(pos){
			case LEFT: 
				padding.left = image_width + BackgroundFactory.TEXT_PADDING;
				break;
			case TOP:
				padding.top = image_height + BackgroundFactory.TEXT_PADDING;
				break;
			case RIGHT:
				padding.right = image_width + BackgroundFactory.TEXT_PADDING;
				break;
			case BOTTOM:
				padding.bottom = image_height + BackgroundFactory.TEXT_PADDING;
				break;
			default:
				break;
			}
			drawables[3] = SetContentArea(padding.left, padding.top, padding.right, padding.bottom);
		} else {
			drawables[2] = SetContentArea(0, 0, 0, 0);
		}
		
		return new LayerDrawable(drawables);
	}
	
	/**
	 * Normal-state variant: a single light-filled content layer carries padding_rect, followed by
	 * the optional bitmap and padding area. That is three layers, or two without an image.
	 */
	private static LayerDrawable CreateUncheckedNormalLayerList(float[] outer, int resID, ArrowPos pos, Rect padding_rect){
		int iDrawable = 3;
		if(BackgroundFactory.NO_INDICATORS == resID){
			iDrawable = 2;
		}
		
		RoundRectShape rr = new RoundRectShape(outer, null, null); 
		Drawable[] drawables = new Drawable[iDrawable];
		
		//Content
		ShapeDrawable content = new ShapeDrawable(rr);
		// No gradient is drawn here. The light colour alone marks the resting state.
		content.getPaint().setColor(context_.getResources().getColor(R.color.light));
		content.setPadding(padding_rect);
		drawables[0] = content;
		
		if(BackgroundFactory.NO_INDICATORS != resID){
			BitmapDrawable bp = (BitmapDrawable)context_.getResources().getDrawable(resID);
			int image_width = bp.getIntrinsicWidth();
			int image_height = bp.getIntrinsicHeight();
			
			drawables[1] = SetBitmapDrawableLocation(pos, bp);
			
			Rect padding = new Rect();
			switch(pos){
			case LEFT: 
				padding.left = image_width + BackgroundFactory.TEXT_PADDING;
				break;
			case TOP:
				padding.top = image_height + BackgroundFactory.TEXT_PADDING;
				break;
			case RIGHT:
				padding.right = image_width + BackgroundFactory.TEXT_PADDING;
				break;
			case BOTTOM:
				padding.bottom = image_height + BackgroundFactory.TEXT_PADDING;
				break;
			default:
				break;
			}
			drawables[2] = SetContentArea(padding.left, padding.top, padding.right, padding.bottom);
		} else {
			drawables[1] = SetContentArea(0, 0, 0, 0);
		}
		
		return new LayerDrawable(drawables);
	}
	
	private static LayerDrawable CreateCheckedPressedLayerList(float[] outer, int resID, ArrowPos pos, Rect padding_rect, int[] colors){
		// The checked states reuse the unchecked builders, so checked and unchecked differ only in
		// the image resource passed in.
		return CreateUncheckedPressedLayerList(outer, resID, pos, padding_rect, colors);
	}
	
	private static LayerDrawable CreateCheckedNormalLayerList(float[] outer, int resID, ArrowPos pos, Rect padding_rect){
		return CreateUncheckedNormalLayerList(outer, resID, pos, padding_rect);
	}
	
	/**
	 * This is a single layer whose padding_rect becomes the whole background padding.
	 */
	private static LayerDrawable CreateDefaultNormalLayerList(float[] outer, Rect padding_rect){
		RoundRectShape rr = new RoundRectShape(outer, null, null); 
		Drawable[] drawables = new Drawable[1];
		
		//Content
		ShapeDrawable content = new ShapeDrawable(rr);
		content.getPaint().setColor(context_.getResources().getColor(R.color.light));
		content.setPadding(padding_rect);
		drawables[0] = content;
		
		return new LayerDrawable(drawables);
	}
	
	/**
	 * This layer list is used for the pressed state of CreateButtonBkg: a gradient with a
	 * transparent shape on top to carry the padding.
	 */
	private static LayerDrawable CreateDefaultLayerList(float[] outer, Rect padding_rect){
		RoundRectShape rr = new RoundRectShape(outer, null, null); 
		Drawable[] drawables = new Drawable[2];
		
		//renderer
		int[] colors = new int[2];
		colors[0] = context_.getResources().getColor(R.color.button_light);
		colors[1] = context_.getResources().getColor(R.color.button_dark);
		GradientDrawable renderer = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		renderer.setCornerRadii(outer);
		drawables[0] = renderer;
		
		//Content
		ShapeDrawable content = new ShapeDrawable(rr);
		content.getPaint().setColor(Color.TRANSPARENT);
		content.setPadding(padding_rect);
		drawables[1] = content;
		
		return new LayerDrawable(drawables);
	}
	
	/**
	 * This layer list is used for the focused state. padding_rect sits on the border layer, and
	 * the content layer has none.
	 */
	private static LayerDrawable CreateDefaultFocusedLayerList(float[] outer, Rect padding_rect){
		RoundRectShape rr = new RoundRectShape(outer, null, null); 
		Drawable[] drawables = new Drawable[2];
		
		//Content
		ShapeDrawable content = new ShapeDrawable(rr);
		content.getPaint().setColor(context_.getResources().getColor(R.color.light));
		drawables[0] = content;
		
		//border
		ShapeDrawable border = new ShapeDrawable(rr);
		border.getPaint().setColor(context_.getResources().getColor(R.color.button_dark));
		border.getPaint().setStyle(Paint.Style.STROKE);  
		border.getPaint().setStrokeWidth(BackgroundFactory.STROKE_WIDTH);
		border.setPadding(padding_rect);
		drawables[1] = border;
		
		return new LayerDrawable(drawables);
	}
	
	//创建statelist drawable
	private static StateListDrawable CreateSelector(LayerDrawable LayerList, LayerDrawable FocusedLayerList, LayerDrawable normalLayerList)
	{
		// StateListDrawable uses the first entry whose state set matches, so the order of these
		// calls decides which list wins.
		StateListDrawable states = new StateListDrawable();
		// Pressed only wins while the view is also enabled. Otherwise later entries decide.
		states.addState(View.PRESSED_ENABLED_STATE_SET, LayerList);
		states.addState(View.ENABLED_FOCUSED_STATE_SET, FocusedLayerList);    
		// ENABLED_STATE_SET matches any enabled view that is not caught by the two entries above.
		// So the focused entry below is reached only by a focused view that is not enabled.
		states.addState(View.ENABLED_STATE_SET, normalLayerList); 
		states.addState(View.FOCUSED_STATE_SET, FocusedLayerList);
		// The empty state set matches every state and acts as the final fallback. Example: a
		// disabled, unfocused view gets normalLayerList.
		states.addState(View.EMPTY_STATE_SET, normalLayerList);
		return states;
	}
	
	private static StateListDrawable CreateSelector2(LayerDrawable PressedLayerList, LayerDrawable NormalLayerList, LayerDrawable DisableLayerList)
	{
		StateListDrawable states = new StateListDrawable();
		// The pressed entry comes first, because the next entry also matches any enabled view.
		states.addState(new int[]{ android.R.attr.state_pressed, android.R.attr.state_enabled }, PressedLayerList);
		states.addState(new int[]{ android.R.attr.state_enabled }, NormalLayerList);
		// A negative attribute requires that state to be absent, so this entry matches only
		// disabled views.
		states.addState(new int[]{ -android.R.attr.state_enabled }, DisableLayerList);
		return states;
	}
	
	private static StateListDrawable CreateSelector3(LayerDrawable uncheckedPressLayerList, LayerDrawable uncheckedNormalLayerList, 
			LayerDrawable checkedPressLayerList, LayerDrawable checkedNormalLayerList)
	{
		// Every entry requires enabled, and there is no fallback. A disabled view therefore
		// matches nothing, and no layer list is shown.
		StateListDrawable states = new StateListDrawable();
		// The pressed entries come before their resting counterparts, because the resting sets are
		// subsets and would match first otherwise.
		states.addState(new int[]{ android.R.attr.state_enabled, -android.R.attr.state_checked, android.R.attr.state_pressed }, uncheckedPressLayerList);
		states.addState(new int[]{ android.R.attr.state_enabled, -android.R.attr.state_checked }, uncheckedNormalLayerList);
		states.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_checked, android.R.attr.state_pressed }, checkedPressLayerList);
		states.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_checked }, checkedNormalLayerList);
		return states;
	}
	
	//默认状态下Drawable的样式
	private static LayerDrawable CreateNormalLayerList(float[] outer, int resID, ArrowPos pos, Rect padding_rect)
	{
		// This is the normal state for indicator buttons: a light content layer, the bitmap, and a
		// padding area. All three layers are always present, so resID must be a real bitmap.
		RoundRectShape rr = new RoundRectShape(outer, null, null); 
		Drawable[] drawables = new Drawable[3];
		
		//Content
		ShapeDrawable content = new ShapeDrawable(rr);
		content.getPaint().setColor(context_.getResources().getColor(R.color.light));
		content.setPadding(padding_rect);
		drawables[0] = content;
		
		BitmapDrawable bp = (BitmapDrawable)context_.getResources().getDrawable(resID);
		int image_width = bp.getIntrinsicWidth();
		
		drawables[1] = SetBitmapDrawableLocation(pos, bp);
		
		// Text space is always reserved on the right, whatever pos is. With padding_rect's right
		// PADDING_VALUE the total right padding is PADDING_VALUE + image width + TEXT_PADDING. For
		// example, a 20-pixel image gives PADDING_VALUE + 20 + TEXT_PADDING.
		drawables[2] = SetContentArea(0, 0, image_width + BackgroundFactory.TEXT_PADDING, 0);
		
		return new LayerDrawable(drawables); 
	}
	
	/**
	 * This is the pressed state for indicator buttons: a gradient, a transparent content layer
	 * carrying padding_rect, the bitmap, and a right-side padding area.
	 */
	private static LayerDrawable CreateLayerList(float[] outer, int resID, ArrowPos pos, Rect padding_rect)
	{
		RoundRectShape rr = new RoundRectShape(outer, null, null); 
		Drawable[] drawables = new Drawable[4];
		
		//renderer
		int[] colors = new int[2];
		colors[0] = context_.getResources().getColor(R.color.button_light);
		colors[1] = context_.getResources().getColor(R.color.button_dark);
		GradientDrawable renderer = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		renderer.setCornerRadii(outer);
		drawables[0] = renderer;
		
		//Content
		ShapeDrawable content = new ShapeDrawable(rr);
		content.getPaint().setColor(Color.TRANSPARENT);
		content.setPadding(padding_rect);
		drawables[1] = content;
		
		BitmapDrawable bp = (BitmapDrawable)context_.getResources().getDrawable(resID);
		int image_width = bp.getIntrinsicWidth();
		
		drawables[2] = SetBitmapDrawableLocation(pos, bp);
		
		drawables[3] = SetContentArea(0, 0, image_width + BackgroundFactory.TEXT_PADDING, 0);
		
		return new LayerDrawable(drawables);
	}
	
	/**
	 * This is the focused state: a light fill, a one-pixel dark border carrying padding_rect, the
	 * bitmap, and a right-side padding area.
	 */
	private static LayerDrawable CreateFocusedLayerList(float[] outer, int resID, ArrowPos pos, Rect padding_rect)
	{
		RoundRectShape rr = new RoundRectShape(outer, null, null); 
		Drawable[] drawables = new Drawable[4];
		
		//Content
		ShapeDrawable content = new ShapeDrawable(rr);
		content.getPaint().setColor(context_.getResources().getColor(R.color.light));
		drawables[0] = content;
		
		//border
		ShapeDrawable border = new ShapeDrawable(rr);
		border.getPaint().setColor(context_.getResources().getColor(R.color.button_dark));
		border.getPaint().setStyle(Paint.Style.STROKE);  
		border.getPaint().setStrokeWidth(BackgroundFactory.STROKE_WIDTH);
		border.setPadding(padding_rect);
		drawables[1] = border;
		
		BitmapDrawable bp = (BitmapDrawable)context_.getResources().getDrawable(resID);
		int image_width = bp.getIntrinsicWidth();
		
		drawables[2] = SetBitmapDrawableLocation(pos, bp);
		
		drawables[3] = SetContentArea(0, 0, image_width + BackgroundFactory.TEXT_PADDING, 0);
		
		return new LayerDrawable(drawables);
	}
	
	/**
	 * Icon-button layers are a transparent shape with padding_rect, the icon fixed at the left,
	 * and a left padding area. The three icon builders differ only in resID.
	 */
	private static LayerDrawable CreateIconPressedLayerList(float[] outer, int resID, Rect padding_rect)
	{
		RoundRectShape rr = new RoundRectShape(outer, null, null); 
		Drawable[] drawables = new Drawable[3];
		
		//renderer
		ShapeDrawable renderer = new ShapeDrawable(rr);
		renderer.getPaint().setColor(Color.TRANSPARENT);
		renderer.setPadding(padding_rect);
		drawables[0] = renderer;
		
		//Content
		BitmapDrawable bp = (BitmapDrawable)context_.getResources().getDrawable(resID);
		int image_width = bp.getIntrinsicWidth();
		
		// The icon is always placed at the left and centred vertically, whatever position callers
		// might want.
		drawables[1] = SetBitmapDrawableLocation(BackgroundFactory.ArrowPos.LEFT, bp);
		
		// The left padding is the icon width plus DRIBBLE_TEXT_PADDING_LEFT. Example: a 16-pixel
		// icon gives 16 + DRIBBLE_TEXT_PADDING_LEFT.
		drawables[2] = SetContentArea(image_width + BackgroundFactory.DRIBBLE_TEXT_PADDING_LEFT, 0, 0, 0);
		
		return new LayerDrawable(drawables);
	}
	
	/**
	 * This builds the same layers as the pressed builder, used for the enabled state.
	 */
	private static LayerDrawable CreateIconNormalLayerList(float[] outer, int resID, Rect padding_rect)
	{
		RoundRectShape rr = new RoundRectShape(outer, null, null); 
		Drawable[] drawables = new Drawable[3];
		
		//renderer
		ShapeDrawable renderer = new ShapeDrawable(rr);
		renderer.getPaint().setColor(Color.TRANSPARENT);
		renderer.setPadding(padding_rect);
		drawables[0] = renderer;
		
		//Content
		BitmapDrawable bp = (BitmapDrawable)context_.getResources().getDrawable(resID);
		int image_width = bp.getIntrinsicWidth();
		
		drawables[1] = SetBitmapDrawableLocation(BackgroundFactory.ArrowPos.LEFT, bp);
		
		drawables[2] = SetContentArea(image_width + BackgroundFactory.DRIBBLE_TEXT_PADDING_LEFT, 0, 0, 0);
		
		return new LayerDrawable(drawables);
	}
	
	/**
	 * This builds the same layers again, used for the disabled state. It shows only the image
	 * passed in, with no colour change.
	 */
	private static LayerDrawable CreateIconDisableLayerList(float[] outer, int resID, Rect padding_rect)
	{
		RoundRectShape rr = new RoundRectShape(outer, null, null); 
		Drawable[] drawables = new Drawable[3];
		
		//renderer
		ShapeDrawable renderer = new ShapeDrawable(rr);
		renderer.getPaint().setColor(Color.TRANSPARENT);
		renderer.setPadding(padding_rect);
		drawables[0] = renderer;
		
		//Content
		BitmapDrawable bp = (BitmapDrawable)context_.getResources().getDrawable(resID);
		int image_width = bp.getIntrinsicWidth();
		
		drawables[1] = SetBitmapDrawableLocation(BackgroundFactory.ArrowPos.LEFT, bp);
		
		drawables[2] = SetContentArea(image_width + BackgroundFactory.DRIBBLE_TEXT_PADDING_LEFT, 0, 0, 0);
		
		return new LayerDrawable(drawables);
	}
	
	/**
	 * This is the normal state of an icon-indicator button: a light shape carrying padding_rect,
	 * the left icon, the arrow placed at designator_pos, and a padding area for both images.
	 */
	private static LayerDrawable CreateIconIndicatorNormalLayerList(float[] outer, int resID, int designator_id,
			ArrowPos designator_pos, Rect padding_rect)
	{
		RoundRectShape rr = new RoundRectShape(outer, null, null); 
		Drawable[] drawables = new Drawable[4];
		
		//renderer
		ShapeDrawable renderer = new ShapeDrawable(rr);
		renderer.getPaint().setColor(context_.getResources().getColor(R.color.light));
		renderer.setPadding(padding_rect);
		drawables[0] = renderer;		
		
		//Content
		BitmapDrawable bp = (BitmapDrawable)context_.getResources().getDrawable(resID);
		int image_width = bp.getIntrinsicWidth();
		
		drawables[1] = SetBitmapDrawableLocation(BackgroundFactory.ArrowPos.LEFT, bp);
		
		//Arrow**********************************************************************
		BitmapDrawable abp = (BitmapDrawable)context_.getResources().getDrawable(designator_id);
		int designator_width = abp.getIntrinsicWidth();
		
		drawables[2] = SetBitmapDrawableLocation(designator_pos, abp);
		
		// The icon's width is reserved on the left and the arrow's width on the right, even when
		// designator_pos is not a right-side position. With padding_rect this gives a left padding
		// of PADDING_VALUE + icon width + TEXT_PADDING.
		drawables[3] = SetContentArea(image_width + BackgroundFactory.TEXT_PADDING, 0, designator_width + BackgroundFactory.TEXT_PADDING, 0);
		
		return new LayerDrawable(drawables);
	}
	
	/**
	 * This is the focused variant, with five layers: a light fill, a bordered shape carrying
	 * padding_rect, the icon, the arrow and the padding area.
	 */
	private static LayerDrawable CreateIconIndicatorFocusedLayerList(float[] outer, int resID, int designator_id,
			ArrowPos designator_pos, Rect padding_rect)
	{
		RoundRectShape rr = new RoundRectShape(outer, null, null); 
		Drawable[] drawables = new Drawable[5];
		
		//Content
		ShapeDrawable content = new ShapeDrawable(rr);
		content.getPaint().setColor(context_.getResources().getColor(R.color.light));
		drawables[0] = content;
		
		//border
		ShapeDrawable border = new ShapeDrawable(rr);
		border.getPaint().setColor(context_.getResources().getColor(R.color.button_dark));
		border.getPaint().setStyle(Paint.Style.STROKE);  
		border.getPaint().setStrokeWidth(BackgroundFactory.STROKE_WIDTH);
		border.setPadding(padding_rect);
		drawables[1] = border;		
		
		//content
		BitmapDrawable bp = (BitmapDrawable)context_.getResources().getDrawable(resID);
		int image_width = bp.getIntrinsicWidth();
		
		drawables[2] = SetBitmapDrawableLocation(BackgroundFactory.ArrowPos.LEFT, bp);
		
		//Arrow**********************************************************************
		BitmapDrawable abp = (BitmapDrawable)context_.getResources().getDrawable(designator_id);
		int designator_width = abp.getIntrinsicWidth();
		
		drawables[3] = SetBitmapDrawableLocation(designator_pos, abp);
		
		drawables[4] = SetContentArea(image_width + BackgroundFactory.TEXT_PADDING, 0, designator_width + BackgroundFactory.TEXT_PADDING, 0);
		
		return new LayerDrawable(drawables);
	}
	
	/**
	 * This is the pressed variant: a gradient, a transparent shape carrying padding_rect, the
	 * icon, the arrow and the padding area.
	 */
	private static LayerDrawable CreateIconIndicatorPressedLayerList(float[] outer, int resID, int designator_id, 
			ArrowPos designator_pos, Rect padding_rect)
	{
		RoundRectShape rr = new RoundRectShape(outer, null, null); 
		Drawable[] drawables = new Drawable[5];
		
		//renderer
		int[] colors = new int[2];
		colors[0] = context_.getResources().getColor(R.color.button_light);
		colors[1] = context_.getResources().getColor(R.color.button_dark);

		GradientDrawable renderer = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		renderer.setCornerRadii(outer);
		drawables[0] = renderer;
		
		//Content
		ShapeDrawable content = new ShapeDrawable(rr);
		content.getPaint().setColor(Color.TRANSPARENT);
		content.setPadding(padding_rect);
		drawables[1] = content;
		
		//Content
		BitmapDrawable bp = (BitmapDrawable)context_.getResources().getDrawable(resID);
		int image_width = bp.getIntrinsicWidth();
		
		drawables[2] = SetBitmapDrawableLocation(BackgroundFactory.ArrowPos.LEFT, bp);
		
		//Arrow**********************************************************************
		BitmapDrawable abp = (BitmapDrawable)context_.getResources().getDrawable(designator_id);
		int designator_width = abp.getIntrinsicWidth();
		
		drawables[3] = SetBitmapDrawableLocation(designator_pos, abp);
		
		drawables[4] = SetContentArea(image_width + BackgroundFactory.TEXT_PADDING, 0, designator_width + BackgroundFactory.TEXT_PADDING, 0);
		
		return new LayerDrawable(drawables);
	}	
	
	/**
	 * This returns a transparent layer that exists only to add padding inside the LayerDrawable.
	 * Its paint is transparent, so it draws nothing visible.
	 */
	private static ShapeDrawable SetContentArea(int iLeftPadding, int iTopPadding, int iRightPadding, int iBottomPadding)
	{
		ShapeDrawable content = new ShapeDrawable();
		
		content.getPaint().setColor(Color.TRANSPARENT);
		content.setPadding(iLeftPadding, iTopPadding, iRightPadding, iBottomPadding);
		
		return content;
	}
	
	/**
	 * Setting a gravity makes the bitmap draw at its own size at the chosen spot instead of
	 * stretching to fill the bounds. The bitmap passed in is changed and returned.
	 */
	private static BitmapDrawable SetBitmapDrawableLocation(ArrowPos pos, BitmapDrawable bp){
		switch(pos){
		case LEFT:
			// The side positions LEFT and RIGHT also centre vertically. TOP and BOTTOM set only
			// the vertical edge.
			bp.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			break;
		case TOP:
			bp.setGravity(Gravity.TOP);
			break;
		case RIGHT:
			bp.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			break;
		case BOTTOM:
			bp.setGravity(Gravity.BOTTOM);
			break;
		case TOP_LEFT:
			bp.setGravity(Gravity.TOP | Gravity.LEFT);
			break;
		case TOP_RIGHT:
			bp.setGravity(Gravity.TOP | Gravity.RIGHT);
			break;
		case BOTTOM_RIGHT:
			bp.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			break;
		case BOTTOM_LEFT:
			bp.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			break;
		// Every enum value has its own case above, so this branch is not reached for a non-null
		// pos. A null pos throws NullPointerException at the switch.
		default:
			bp.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			break;
		}
		
		return bp;
	}
}
