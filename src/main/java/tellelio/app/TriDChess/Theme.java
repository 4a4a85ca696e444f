/*
 * Holds the app's static appearance data: message screens that pair a drawable and a raw resource
 * with tappable regions, RGBA color arrays, material and light parameter sets, and a list of piece
 * palettes. Everything is built when the class loads. ColorPicker cycles through piecePalettes and
 * reads each entry's colors and its ambient, diffuse and specular values.
 */
package tellelio.app.TriDChess;

public class Theme {

	/**
	 * Components are red, green, blue and alpha in the 0 to 1 range, as in Colors.
	 */
	public static final float[] blackColor = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };
	
	/**
	 * Groups one message screen's drawable resource, raw resource and ButtonSpec regions in
	 * public, writable fields.
	 */
	public static class MessageInfo {
		/**
		 * Stores the three arguments as given, keeping the caller's regions array itself.
		 */
		MessageInfo(int drawableRes, int rawRes, MessageView.ButtonSpec regions[]) {
			this.drawableRes = drawableRes;
			this.rawRes = rawRes;
			this.regions = regions;
		}
		public int drawableRes;
		public int rawRes;
		public MessageView.ButtonSpec[] regions;
	}
	
	/**
	 * One MessageInfo per screen. Each ButtonSpec takes four fractional coordinates, then an
	 * integer, an optional string and a flag, and every how-to screen has a single region with
	 * integer 6 and no string.
	 */
	public static class Messages {
		
		/**
		 * Static and writable from anywhere; nothing in this class reads it.
		 */
		public static boolean shown = false;
		
		public static MessageInfo howToSelect = new MessageInfo(
				R.drawable.xxx_message_how_to_select, R.raw.message_how_to_select_bitmap, 
				new MessageView.ButtonSpec[] { new MessageView.ButtonSpec(0.31f, 0.85f, 0.68f, 0.93f, 6, null, true) });
		
		public static MessageInfo howToCurrentPlayer = new MessageInfo(
				R.drawable.xxx_message_how_to_current_player, R.raw.message_how_to_current_player_bitmap, 
				new MessageView.ButtonSpec[] { new MessageView.ButtonSpec(0.31f, 0.86f, 0.68f, 0.95f, 6, null, true) });
		
		public static MessageInfo howToOpenRibbon = new MessageInfo(
				R.drawable.xxx_message_how_to_open_ribbon, R.raw.message_how_to_open_ribbon_bitmap,
				new MessageView.ButtonSpec[] { new MessageView.ButtonSpec(0.39f, 0.85f, 0.76f, 0.94f, 6, null, true) });
		
		/**
		 * Its region matches howToOpenRibbon's exactly.
		 */
		public static MessageInfo howToZoomOut = new MessageInfo(
				R.drawable.xxx_message_how_to_zoom_out, R.raw.message_how_to_zoom_out_bitmap,
				new MessageView.ButtonSpec[] { new MessageView.ButtonSpec(0.39f, 0.85f, 0.76f, 0.94f, 6, null, true) });
		
		public static MessageInfo howToSquareColors = new MessageInfo(
				R.drawable.xxx_message_how_square_colors, R.raw.message_how_to_square_colors_bitmap,
				new MessageView.ButtonSpec[] { new MessageView.ButtonSpec(0.31f, 0.85f, 0.67f, 0.94f, 6, null, true) });
		
		public static MessageInfo howToSelectAb = new MessageInfo(
				R.drawable.xxx_message_how_to_select_ab, R.raw.message_how_to_select_ab_bitmap,
				new MessageView.ButtonSpec[] { new MessageView.ButtonSpec(0.54f, 0.85f, 0.91f, 0.94f, 6, null, true) });
		
		public static MessageInfo howToToggleHeader = new MessageInfo(
				R.drawable.xxx_message_how_toggle_header, R.raw.message_how_to_toggle_header,
				new MessageView.ButtonSpec[] { new MessageView.ButtonSpec(0.31f, 0.76f, 0.68f, 0.85f, 6, null, true) });
		
		public static MessageInfo howToAiVsAi = new MessageInfo(
				R.drawable.xxx_message_how_ai_vs_ai, R.raw.message_how_to_ai_vs_ai_bitmap,
				new MessageView.ButtonSpec[] { new MessageView.ButtonSpec(0.31f, 0.85f, 0.68f, 0.94f, 6, null, true) });
		
		/**
		 * The only message with four regions; the first alone carries a string, and the last alone
		 * has the final flag set to true.
		 */
		public static MessageInfo helpMessage = new MessageInfo(
				R.drawable.xxx_message_help, R.raw.message_help_bitmap,
				new MessageView.ButtonSpec[] { new MessageView.ButtonSpec(0.08f, 0.56f, 0.45f, 0.62f, 1, "http://youtu.be/VIDEO_ID", false), 
									  new MessageView.ButtonSpec(0.57f, 0.56f, 0.93f, 0.62f, 4, null, false),
									  new MessageView.ButtonSpec(0.08f, 0.66f, 0.45f, 0.73f, 5, null, false), 
									  new MessageView.ButtonSpec(0.57f, 0.66f, 0.93f, 0.73f, 0, null, true) });
		
		/**
		 * Its two rectangles are the same ones the review messages use, here with integers 2 and
		 * 0.
		 */
		public static MessageInfo noAdMessage = new MessageInfo(
				R.drawable.xxx_message_no_ad, R.raw.message_no_ad_bitmap,
				new MessageView.ButtonSpec[] { new MessageView.ButtonSpec(0.2f, 0.54f, 0.8f, 0.62f, 2, null, true),
									  new MessageView.ButtonSpec(0.2f, 0.70f, 0.8f, 0.79f, 0, null, true) });
		
		/**
		 * Its single region has all four coordinates at 0.
		 */
		public static MessageInfo lnLlapMessage = new MessageInfo(
				R.drawable.xxx_message_ln_llap, R.raw.message_ln_llap_bitmap,
				new MessageView.ButtonSpec[] { new MessageView.ButtonSpec(0f, 0f, 0f, 0f, 0, null, true) });
		
		/**
		 * Shares its drawable, raw resource and both rectangles with leaveReviewAmazon; the two
		 * differ only in the first region's string.
		 */
		public static MessageInfo leaveReviewMessage = new MessageInfo(
				R.drawable.xxx_message_leave_review, R.raw.message_leave_review_bitmap,
				new MessageView.ButtonSpec[] { new MessageView.ButtonSpec(0.2f, 0.54f, 0.8f, 0.62f, 3, "https://play.google.com/store/apps/details?id=APP_ID", true),
									  new MessageView.ButtonSpec(0.2f, 0.70f, 0.8f, 0.79f, 0, null, true) });

		public static MessageInfo leaveReviewAmazon = new MessageInfo(
				R.drawable.xxx_message_leave_review, R.raw.message_leave_review_bitmap,
				new MessageView.ButtonSpec[] { new MessageView.ButtonSpec(0.2f, 0.54f, 0.8f, 0.62f, 3, "http://www.amazon.com/gp/mas/dl/android?p=APP_ID&showAll=1", true),
									  new MessageView.ButtonSpec(0.2f, 0.70f, 0.8f, 0.79f, 0, null, true) });
		
		/**
		 * Its one region passes integer 0 where the how-to screens pass 6.
		 */
		public static MessageInfo betaVersionMessage = new MessageInfo(
				R.drawable.xxx_message_beta_version, R.raw.message_beta_version,
				new MessageView.ButtonSpec[] { new MessageView.ButtonSpec(0.2f, 0.67f, 0.8f, 0.76f, 0, null, true) });
	}
	
	/**
	 * RGBA arrays in the 0 to 1 range; blue and deepBlue hold the same values, and orange's green
	 * channel is 150/255 ≈ 0.588.
	 */
	public static class Colors {
		public final static float[] darkGray = new float[] { 0.15f, 0.15f, 0.15f, 1.0f };
		public final static float[] lightGray = new float[] { 0.90f, 0.90f, 0.90f, 1.0f };
		public final static float[] green = new float[] { 0.0f, 1.0f, 0.0f, 1.0f };
		public final static float[] yellow = new float[] { 1.0f, 1.0f, 0.0f, 1.0f };
		public final static float[] red = new float[] { 1.0f, 0.0f, 0.0f, 1.0f };
		public final static float[] blue = new float[] { 0.0f, 0.0f, 1.0f, 1.0f };
		public final static float[] cyan = new float[] { 0.0f, 1.0f, 1.0f, 1.0f };
		public final static float[] deepBlue = new float[] { 0.0f, 0.0f, 1.0f, 1.0f };
		public final static float[] orange = new float[] { 1.0f, 150f/255f, 0, 1.0f };
	}
		
	
	public static class Materials {
		/**
		 * Arrays and nulls fill MaterialParams slots by position; the final one-element array is
		 * 40 here and 128 in plainMaterial.
		 */
		public final static MeshModel.Material.MaterialParams shinyWhite = new MeshModel.Material.MaterialParams(
				new float[] { 1.0f, 1.0f, 1.0f, 1.0f },
				null,
				new float[] { 0.6f, 0.6f, 0.6f, 1.0f },
				null,
				new float[] { 40 });
		
		/**
		 * Two entries. They differ from alternateLights only in the second entry's second
		 * array: 0.5 here, 1.0 there.
		 */
		public final static MeshModel.Light.LightParams[] pieceLights = new MeshModel.Light.LightParams[] {
			new MeshModel.Light.LightParams(
					new float[] { 0.0f, 0.0f, 0.0f, 1.0f },
					new float[] { 0.2f, 0.2f, 0.2f, 1.0f },
					new float[] { 0.5f, 0.5f, 0.5f, 1.0f },
					new float[] { 0.0f, 10.0f, 0.0f, 0.0f },
					null,
					null,
					true),
			new MeshModel.Light.LightParams(
					new float[] { 0.0f, 0.0f, 0.0f, 1.0f },
					new float[] { 0.5f, 0.5f, 0.5f, 1.0f },
					new float[] { 1.0f, 1.0f, 1.0f, 1.0f },
					new float[] { 10.0f, 1.0f, 10.0f, 0.0f },
					null,
					null,
					true)
		};
		
		public final static MeshModel.Light.LightParams[] alternateLights = new MeshModel.Light.LightParams[] {
			new MeshModel.Light.LightParams(
					new float[] { 0.0f, 0.0f, 0.0f, 1.0f },
					new float[] { 0.2f, 0.2f, 0.2f, 1.0f },
					new float[] { 0.5f, 0.5f, 0.5f, 1.0f },
					new float[] { 0.0f, 10.0f, 0.0f, 0.0f },
					null,
					null,
					true),
			new MeshModel.Light.LightParams(
					new float[] { 0.0f, 0.0f, 0.0f, 1.0f },
					new float[] { 1.0f, 1.0f, 1.0f, 1.0f },
					new float[] { 1.0f, 1.0f, 1.0f, 1.0f },
					new float[] { 10.0f, 1.0f, 10.0f, 0.0f },
					null,
					null,
					true)
		};
		
		public final static MeshModel.Material.MaterialParams plainMaterial = new MeshModel.Material.MaterialParams(
				null,
				null,
				new float[] { 1.0f, 1.0f, 1.0f, 1.0f },
				null,
				new float[] { 128 });

		/**
		 * A single entry, unlike the two-entry piece light sets; its second array is 0.9 where the
		 * first and third are 0.1.
		 */
		public final static MeshModel.Light.LightParams[] boardLights = new MeshModel.Light.LightParams[] {
			new MeshModel.Light.LightParams(
					new float[] {0.10f, 0.10f, 0.10f, 1.0f},
					new float[] {0.90f, 0.90f, 0.90f, 1.0f},
					new float[] {0.10f, 0.10f, 0.10f, 1.0f},
					new float[] {0.0f, 10.0f, 10.0f, 0.0f},
					null, null, true)
		};
	}

	public static class PiecePalettes {

        /**
         * Ten entries, each taking an int and three floats for white, then the same for black.
         * ColorPicker wraps its index over this length, so adding or removing entries moves where
         * the previous and next buttons wrap.
         */
        public final static MeshModel.Appearance piecePalettes[] = new MeshModel.Appearance[] {
            new MeshModel.Appearance(16785769, 1.0f, 1.0f, 0.32373047f,
                           23527463, 1.0f, 1.0f, 0.32373047f),
            new MeshModel.Appearance(-1310940, 0.6603038f, 0.6603038f, 0.1f,
                           -16765502, 0.8442517f, 0.8442517f, 0.1f),
            new MeshModel.Appearance(33554431, 1f, 1f, 0.0f,
                           -12517254, 1f, 1f, 0.1022495f),
            new MeshModel.Appearance(33554431, 1.0f, 1.0f, 0.0f,
                           -14953728, 0.7288504f, 0.7288504f, 0.1f),
            new MeshModel.Appearance(-7241472, 1.0f, 1.0f, 0.0f,
                           -4194300, 0.63947946f, 0.63947946f, 0.1f),
            new MeshModel.Appearance(-196609, 0.7505424f, 0.7505424f, 0.1f,
                           -16765502, 0.5f, 1f, 0.0f),
            new MeshModel.Appearance(-1648129, 0.3774404f, 0.3774404f, 0.1f,
                           -1834975, 0.8711497f, 0.8711497f, 0.1f),
            new MeshModel.Appearance(-6759, 0.6464209f, 0.6464209f, 0.1f,
                           -1834975, 0.81908894f, 0.81908894f, 0.1f),
            new MeshModel.Appearance(-2213120, 0.8451193f, 0.8451193f, 0.1f,
                           -16765505, 0.8555315f, 0.8555315f, 0.1f),
            new MeshModel.Appearance(23950335, 0.86247295f, 0.86247295f, 0.1f,
                           23658362, 0.8937094f, 0.8937094f, 0.1f)

        };

	}
}
