/*
 * A map surface with an origin in degrees, a floor, correction and scaling values, and tile
 * fields. It lazily computes meters per degree of latitude and longitude at the origin latitude
 * from cosine series. equals and hashCode cover only the id, name, origin, app key, floor and
 * geoConversion.
 */
package net.pelvevik.android.core.modules;

import java.util.Objects;

public final class Surface {
	private String surfaceId;
	private String name;
	private double originLat;
	private double originLng;
	private String appKey;
	private Integer floor;
	private boolean geoConversion;


	private Double xCorrectionScale;
	private Double yCorrectionScale;

	private String type;
	private Integer versions;
	private Integer zoom;
	private Double maxX;
	private Double minY;

	private Double xScalingFactor;
	private Double yScalingFactor;

	/**
	 * Both caches are null until getLatScale or getLngScale first runs, and the two are always
	 * filled together.
	 */
	private Double latScaleCache;
	private Double lngScaleCache;

    /**
     * Coefficients of a series in cosines of even multiples of the origin latitude; the sum gives
     * meters per degree of latitude.
     */
    private static final double latBaseMetersPerDegree = 111132.95255;
    private static final double latCos2Coefficient = -559.84957;
    private static final double latCos4Coefficient = 1.17514;
    private static final double latCos6Coefficient = -0.0023;

    // Coefficients for longitude-meters conversion
    private static final double lngCos1Coefficient = 111412.87733;
    private static final double lngCos3Coefficient = -93.50412;
    private static final double lngCos5Coefficient = 0.11774;
    private static final double lngCos7Coefficient = -0.000165;

	private double computeLatScale() {
		// Converts degrees to radians by multiplying by PI/180. At originLat 0 every cosine is 1,
		// giving 111132.95255 − 559.84957 + 1.17514 − 0.0023 = 110574.27582 meters per degree.
		double latScale = latBaseMetersPerDegree +
				(latCos2Coefficient * Math.cos(originLat * 2.0 * Math.PI / 180.0)) +
				(latCos4Coefficient * Math.cos(originLat * 4.0 * Math.PI / 180.0)) +
				(latCos6Coefficient * Math.cos(originLat * 6.0 * Math.PI / 180.0));
		return latScale;
	}

	private double computeLngScale() {
		// At originLat 0 this gives 111412.87733 − 93.50412 + 0.11774 − 0.000165 = 111319.490785
		// meters per degree; at 90 each cosine is near zero, so the result is near zero.
		double lngScale = (lngCos1Coefficient * Math.cos(originLat * Math.PI / 180.0)) +
				(lngCos3Coefficient * Math.cos(originLat * 3.0 * Math.PI / 180.0)) +
				(lngCos5Coefficient * Math.cos(originLat * 5.0 * Math.PI / 180.0)) +
				(lngCos7Coefficient * Math.cos(originLat * 7.0 * Math.PI / 180.0));
		return lngScale;
	}


	
	public Surface(String surfaceId, String name, double originLat, double originLng, String appKey, Integer floor, boolean geoConversion, Double xCorrectionScale, Double yCorrectionScale, String type, Integer versions, Integer zoom, Double maxX, Double minY, Double xScalingFactor, Double yScalingFactor) {
		super();
		this.surfaceId = surfaceId;
		this.name = name;
		this.originLat = originLat;
		this.originLng = originLng;
		this.appKey = appKey;
		this.floor = floor;
		this.geoConversion = geoConversion;
		this.xCorrectionScale = xCorrectionScale;
		this.yCorrectionScale = yCorrectionScale;
		this.type = type;
		this.versions = versions;
		this.zoom = zoom;
		this.maxX = maxX;
		this.minY = minY;
		this.xScalingFactor = xScalingFactor;
		this.yScalingFactor = yScalingFactor;
	}

	public Double getLngScale() {
		// Fills both caches if either is missing. The values stay tied to the originLat of that
		// first call, because setOriginLat does not reset them.
		if (latScaleCache == null || lngScaleCache == null) {
			latScaleCache = computeLatScale();
			lngScaleCache = computeLngScale();
		}
		return lngScaleCache;
	}
	public Double getLatScale() {
		// Same fill-both check as getLngScale, so it does not matter which scale getter runs
		// first.
		if (latScaleCache == null || lngScaleCache == null) {
			latScaleCache = computeLatScale();
			lngScaleCache = computeLngScale();
		}
		return latScaleCache;
	}

	public String getSurfaceId() {
		return surfaceId;
	}


	public double getOriginLat() {
		return originLat;
	}
	public double getOriginLng() {
		return originLng;
	}
	public String getName() {
		return name;
	}
	public String getAppKey() {
		return appKey;
	}
	public Integer getFloor() { return floor; }
	public boolean isGeoConversion() {
		return geoConversion;
	}

	public Double getXCorrectionScale() {
		return xCorrectionScale;
	}

	public Double getYCorrectionScale() {
		return yCorrectionScale;
	}

	public String getType() {
		return type;
	}

	public Integer getVersions() {
		return versions;
	}

	public Integer getZoom() {
		return zoom;
	}

	public Double getMaxX() {
		return maxX;
	}

	public Double getMinY() {
		return minY;
	}

	public Double getXScalingFactor() {
		return xScalingFactor;
	}

	public Double getYScalingFactor() {
		return yScalingFactor;
	}

	public void setSurfaceId(String surfaceId) {
		this.surfaceId = surfaceId;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setOriginLat(double originLat) {
		this.originLat = originLat;
	}
	public void setOriginLng(double originLng) {
		this.originLng = originLng;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public void setFloor(Integer floor) { this.floor = floor; }
	public void setGeoConversion(boolean geoConversion) {
		this.geoConversion = geoConversion;
	}
	public void setXCorrectionScale(Double xCorrectionScale) {
		this.xCorrectionScale = xCorrectionScale;
	}
	public void setYCorrectionScale(Double yCorrectionScale) {
		this.yCorrectionScale = yCorrectionScale;
	}
	public void setVersions(Integer versions) {
		this.versions = versions;
	}
	public void setZoom(Integer zoom) {
		this.zoom = zoom;
	}
	public void setMaxX(Double maxX) {
		this.maxX = maxX;
	}
	public void setMinY(Double minY) {
		this.minY = minY;
	}
	public void setXScalingFactor(Double xScalingFactor) {
		this.xScalingFactor = xScalingFactor;
	}
	public void setYScalingFactor(Double yScalingFactor) {
		this.yScalingFactor = yScalingFactor;
	}
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Surface surface = (Surface) o;
		// Double.compare treats two NaN values as equal and 0.0 as different from -0.0; floor goes
		// through the null-tolerant Objects.equals, while the three strings are read from this
		// instance. Scaling, correction, type, versions, zoom and bounds do not affect equality.
		return Double.compare(surface.originLat, originLat) == 0 &&
				Double.compare(surface.originLng, originLng) == 0 &&
				geoConversion == surface.geoConversion &&
				surfaceId.equals(surface.surfaceId) &&
				name.equals(surface.name) &&
				appKey.equals(surface.appKey) &&
				Objects.equals(floor, surface.floor);
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields equals compares, so surfaces that differ only in scaling or
		// tile fields collide as intended.
		return Objects.hash(surfaceId, name, originLat, originLng, appKey, floor, geoConversion);
	}

	// Decodes an obfuscated string constant
	public static String decode(Object encoded) {
		// Same alternating two-key XOR walk as EventTask.decode, with this class's own pair of
		// keys.
		String s = (String) encoded;
		int length = s.length();
		char[] chars = new char[length];
		int i = length - 1;
		while (i >= 0) {
			char c = s.charAt(i);
			int next = i - 1;
			chars[i] = (char) (c ^ 0x2a);
			if (next < 0) {
				break;
			}
			i = next - 1;
			chars[next] = (char) (s.charAt(next) ^ 0x27);
		}
		return new String(chars);
	}
}
