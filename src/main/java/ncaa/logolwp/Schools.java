package ncaa.logolwp;

import java.util.HashMap;

import valrarix._engine30.Vec4;

/**
 * The schools the wallpaper can show, by preference key. Each has a tint colour as hue,
 * saturation and value, and a gloss for its logo.
 */
public final class Schools {
	public static final class School {
		private final float hue;
		private final float saturation;
		private final float value;
		private final float gloss;
		
		School(float hue, float saturation, float value, float gloss) {
			this.hue = hue;
			this.saturation = saturation;
			this.value = value;
			this.gloss = gloss;
		}
		
		/** A new vector on each call, so a caller may change it. */
		public Vec4 getColor() {
			Vec4 color = new Vec4();
			color.x = hue;
			color.y = saturation;
			color.z = value;
			color.w = 1.0f;
			return color;
		}
	}
	
	private static final HashMap<String, School> table = new HashMap<String, School>();
	
	public static synchronized void init() {
		if (table.isEmpty()) {
			table.put("school1", new School(0.0f, 0.85f, 0.6f, 0.8f));
			table.put("school2", new School(0.62f, 0.9f, 0.5f, 0.5f));
			table.put("school3", new School(0.3f, 0.8f, 0.4f, 0.3f));
		}
	}
	
	public static School get(String key) {
		return table.get(key);
	}
	
	public static float getLogoUniform(String key) {
		return get(key).gloss;
	}
}
