package dorlaren.android.wynnetrans.shared;

/**
 * The last reported place of one vehicle (asset) of a charter, as the fleet server sends it. The
 * driver name is null when no driver is active.
 */
public class AssetLocation {

	/**
	 * Boxed, so an unset field reads as null and unboxing it throws NullPointerException.
	 * AssetData sets every field, driverName possibly to null.
	 */
	private Long assetId;
	private String shortName;
	private String charterId;
	private Double lat;
	private Double lon;
	private Double course;
	private Double speed;
	private String driverName;

	public Long getAssetId() {
		return assetId;
	}
	public void setAssetId(Long assetId) {
		this.assetId = assetId;
	}
	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public String getCharterId() {
		return charterId;
	}
	public void setCharterId(String charterId) {
		this.charterId = charterId;
	}
	public Double getLat() {
		return lat;
	}
	public void setLat(Double lat) {
		this.lat = lat;
	}
	public Double getLon() {
		return lon;
	}
	public void setLon(Double lon) {
		this.lon = lon;
	}
	public Double getCourse() {
		return course;
	}
	public void setCourse(Double course) {
		this.course = course;
	}
	public Double getSpeed() {
		return speed;
	}
	public void setSpeed(Double speed) {
		this.speed = speed;
	}
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

}
