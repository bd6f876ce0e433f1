/*
 * Holds one named, directional entry tied to an external system id. It also keeps the stop the
 * entry belongs to, a last update time, a raw next stop time and preformatted text for that time
 * and for the schedule. It is a plain mutable bean: each getter returns the stored reference and
 * each setter replaces it without checks or copying. GeoLocatedStop keeps lists of these per route
 * and reads their direction to build its direction names.
 */
package dorlaren.android.wynnetrans.shared;

import java.util.Date;

public class GeoLocatedNameAndExternalSystemId {

	private Long externalSystemId;
	private String name;
	private String direction;
	private GeoLocatedStop geoLocatedStop;
    private Date lastUpdate;
	private String formattedSchedule;
	private String formattedNextStopTime;
    private Date nextStopTime;

    /**
     * This flag holds a string and starts as "N" rather than null, so readers get a value even if
     * the setter is never called; every other field starts null.
     */
    private String showSchedule = "N";

	public Long getExternalSystemId() {
		return externalSystemId;
	}
	public void setExternalSystemId(Long externalSystemId) {
		this.externalSystemId = externalSystemId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDirection() {
		return direction;
	}
	public void setDirection(String direction) {
		this.direction = direction;
	}
	public String getFormattedSchedule() {
		return formattedSchedule;
	}
	public void setFormattedSchedule(String formattedSchedule) {
		this.formattedSchedule = formattedSchedule;
	}
	public String getShowSchedule() {
		return showSchedule;
	}
	public void setShowSchedule(String showSchedule) {
		this.showSchedule = showSchedule;
	}

	public GeoLocatedStop getGeoLocatedStop() {
		return geoLocatedStop;
	}
	public void setGeoLocatedStop(GeoLocatedStop geoLocatedStop) {
		this.geoLocatedStop = geoLocatedStop;
	}
	public Date getLastUpdate() {
		return lastUpdate;
	}
	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	public String getFormattedNextStopTime() {
		return formattedNextStopTime;
	}
	/**
	 * Despite its parameter name, this sets the formatted string, not the Date field of the same
	 * name.
	 */
	public void setFormattedNextStopTime(String nextStopTime) {
		this.formattedNextStopTime = nextStopTime;
	}
	public Date getNextStopTime() {
		return nextStopTime;
	}
	public void setNextStopTime(Date nextStopTime) {
		this.nextStopTime = nextStopTime;
	}
	
	
}
