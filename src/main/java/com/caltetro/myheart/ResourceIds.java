/*
 * Holds attribute arrays and index constants for custom views and font families, grouped inside
 * the nested Styleable class. Each int array lists attribute ids: platform ones from
 * android.R.attr come first, followed by numeric ids labelled by trailing comments. Each constant
 * beside an array is a position in that array. A TypedArray obtained for one of these arrays
 * stores values in the same order, so code reads an attribute by passing the matching constant.
 * Constant and array must change together, because inserting, removing or reordering an entry
 * shifts every later position.
 */
package com.caltetro.myheart;

/**
 * Styleable attribute arrays and their index constants.
 */
public final class ResourceIds {

    /**
     * Constants are named as array name, underscore, attribute name; an android_ part marks a
     * platform attribute.
     */
    public static final class Styleable {

        /**
         * These constants are declared out of order, but each equals its entry's position:
         * orientation 0, background 1, centered 2, fillColor 3, pageColor 4, radius 5, snap 6,
         * strokeColor 7, strokeWidth 8.
         */
        public static final int CirclePageIndicator_centered = 2;
        public static final int CirclePageIndicator_fillColor = 3;
        
        public static final int CirclePageIndicator_pageColor = 4;
        
        public static final int CirclePageIndicator_snap = 6;
        
        public static final int CirclePageIndicator_strokeColor = 7;
        public static final int CirclePageIndicator_strokeWidth = 8;
        public static final int CirclePageIndicator_radius = 5;
        public static final int CirclePageIndicator_android_orientation = 0;
        public static final int CirclePageIndicator_android_background = 1;
        /**
         * The same numeric id can appear in several arrays at different positions; the centered id
         * here is also entry 1 of LinePageIndicator, and strokeWidth is entry 8 here but 5 there.
         */
        public static final int[] CirclePageIndicator = new int[] {
                android.R.attr.orientation,
                android.R.attr.background,
        		2130903040, // centered
        		2130903047, // fillColor
    			2130903071, // pageColor
    			2130903072, // radius
    			2130903078, // snap
    			2130903080, // strokeColor
    			2130903081}; // strokeWidth
        
        /**
         * The two platform attributes take positions 0 and 1, so the six custom attributes run
         * from 2 to 7.
         */
        public static final int HorizontalListView_android_entries = 0;
        public static final int HorizontalListView_android_divider = 1;
        public static final int HorizontalListView_dividerWidth = 2;
        public static final int HorizontalListView_footerDividersEnabled = 3;
        public static final int HorizontalListView_headerDividersEnabled = 4;
        public static final int HorizontalListView_measureWithChild = 5;
        public static final int HorizontalListView_overScrollFooter = 6;
        public static final int HorizontalListView_overScrollHeader = 7;
        public static final int[] HorizontalListView = new int[]{
        	android.R.attr.entries,
        	android.R.attr.divider,
    		2130903042, // dividerWidth
    		2130903058, // footerDividersEnabled
    		2130903065, // headerDividersEnabled
    		2130903068, // measureWithChild
    		2130903069, // overScrollFooter
    		2130903070 // overScrollHeader
    	};
        
        /**
         * Six platform attributes come first here, leaving positions 6 and 7 for stackFromRight
         * and transcriptMode.
         */
        public static final int AbsHorizontalListView_android_listSelector = 0;
        public static final int AbsHorizontalListView_android_drawSelectorOnTop = 1;
        public static final int AbsHorizontalListView_android_scrollingCache = 2;
        public static final int AbsHorizontalListView_android_cacheColorHint = 3;
        public static final int AbsHorizontalListView_android_choiceMode = 4;
        public static final int AbsHorizontalListView_android_smoothScrollbar = 5;
        public static final int AbsHorizontalListView_stackFromRight = 6;
        public static final int AbsHorizontalListView_transcriptMode = 7;
        public static final int[] AbsHorizontalListView = new int[]{
        	android.R.attr.listSelector,
        	android.R.attr.drawSelectorOnTop,
        	android.R.attr.scrollingCache,
        	android.R.attr.cacheColorHint,
    		android.R.attr.choiceMode,
        	android.R.attr.smoothScrollbar,
        	2130903079, // stackFromRight
    		2130903084 // transcriptMode
    	};
        
        /**
         * Only background comes from the platform, so the custom entries start at 1; for example,
         * unselectedColor is the seventh entry, index 6.
         */
        public static final int LinePageIndicator_android_background = 0;
        public static final int LinePageIndicator_centered = 1;
        public static final int LinePageIndicator_gapWidth = 2;
        public static final int LinePageIndicator_lineWidth = 3;
        public static final int LinePageIndicator_selectedColor = 4;
        public static final int LinePageIndicator_strokeWidth = 5;
        public static final int LinePageIndicator_unselectedColor = 6;
        public static final int[] LinePageIndicator = new int[]{
        	android.R.attr.background,
        	2130903040, // centered
        	2130903064, // gapWidth
        	2130903067, // lineWidth
        	2130903074, // selectedColor
        	2130903081, // strokeWidth
        	2130903085 // unselectedColor
    	};
        
        /**
         * Positions follow the array, not alphabetical order: textSize is first at 0, textColor 1,
         * background 2, and the twelve custom attributes fill 3 to 14.
         */
        public static final int TitlePageIndicator_android_background = 2;
        public static final int TitlePageIndicator_android_textColor = 1;
        public static final int TitlePageIndicator_android_textSize = 0;
        public static final int TitlePageIndicator_clipPadding = 3;
        public static final int TitlePageIndicator_footerColor = 4;
        public static final int TitlePageIndicator_footerIndicatorHeight = 5;
        public static final int TitlePageIndicator_footerIndicatorStyle = 6;
        public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 7;
        public static final int TitlePageIndicator_footerLineHeight = 8;
        public static final int TitlePageIndicator_footerPadding = 9;
        public static final int TitlePageIndicator_linePosition = 10;
        public static final int TitlePageIndicator_selectedBold = 11;
        public static final int TitlePageIndicator_selectedColor = 12;
        public static final int TitlePageIndicator_titlePadding = 13;
        public static final int TitlePageIndicator_topPadding = 14;
        /**
         * The selectedColor id at position 12 here is also used at position 4 in LinePageIndicator
         * and UnderlinePageIndicator, so each view must read it with its own array's constant.
         */
        public static final int[] TitlePageIndicator = new int[]{
    		android.R.attr.textSize,
    		android.R.attr.textColor,
    		android.R.attr.background,
    		2130903041, // clipPadding
    		2130903057, // footerColor
    		2130903059, // footerIndicatorHeight
    		2130903060, // footerIndicatorStyle
    		2130903061, // footerIndicatorUnderlinePadding
    		2130903062, // footerLineHeight
    		2130903063, // footerPadding
    		2130903066, // linePosition
    		2130903073, // selectedBold
    		2130903074, // selectedColor
    		2130903082, // titlePadding
    		2130903083 // topPadding
    	};
        
        /**
         * Four custom attributes follow background, at positions 1 to 4 in listed order.
         */
        public static final int UnderlinePageIndicator_android_background = 0;
        public static final int UnderlinePageIndicator_fadeDelay = 1;
        public static final int UnderlinePageIndicator_fadeLength = 2;
        public static final int UnderlinePageIndicator_fades = 3;
        public static final int UnderlinePageIndicator_selectedColor = 4;
        public static final int[] UnderlinePageIndicator = new int[]{
	    	android.R.attr.background,
	    	2130903044, // fadeDelay
	    	2130903045, // fadeLength
	    	2130903046, // fades
	    	2130903074 // selectedColor
    	};
        
        /**
         * No platform attribute appears in this array, so its six entries start at 0 in listed
         * order.
         */
        public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
        public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
        public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
        public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 3;
        public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 4;
        public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;
        public static final int[] ViewPagerIndicator = new int[]{
	    	2130903086, // vpiCirclePageIndicatorStyle
	    	2130903087, // vpiIconPageIndicatorStyle
	    	2130903088, // vpiLinePageIndicatorStyle
	    	2130903089, // vpiTabPageIndicatorStyle
	    	2130903090, // vpiTitlePageIndicatorStyle
	    	2130903091 // vpiUnderlinePageIndicatorStyle
   		};
        
        /**
         * Three custom entries, indexed 0 to 2 in listed order.
         */
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int[] FontFamilyFont = new int[]{
    		2130903048, // font
    		2130903055, // fontStyle
    		2130903056 // fontWeight
    	};
        /**
         * Six custom entries, indexed 0 to 5, with each constant matching its commented entry.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * FontFamilyFont and FontFamily are separate arrays, so index 0 reads font from one and
         * fontProviderAuthority from the other.
         */
        public static final int[] FontFamily = new int[]{
    		2130903049, // fontProviderAuthority
    		2130903050, // fontProviderCerts
    		2130903051, // fontProviderFetchStrategy
    		2130903052, // fontProviderFetchTimeout
    		2130903053, // fontProviderPackage
    		2130903054 // fontProviderQuery
    	};
    };
}
