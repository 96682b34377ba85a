/*
 * Holds one duty's id, pickup and destination labels, pickup time and status as strings, plus a
 * list of strings, with plain getters and setters and no validation.
 */
package adapter;

import java.util.ArrayList;

public class Duties {

	private String id;
	private String pickupLabel;
	private String destinationLabel;
	private String PickupTime;
	private String status;
	private ArrayList<String> dutiesAL;

	public Duties() {

	}

	/**
	 * The parameter order differs from the field order: status comes third, destination fourth and
	 * pickup time fifth. The list is stored by reference.
	 */
	public Duties(String id, String pickupLabel, String status,
			String destinationLabel, String PickupTime, ArrayList<String> duties) {
		this.id = id;
		this.pickupLabel = pickupLabel;
		this.status = status;
		this.destinationLabel = destinationLabel;
		this.PickupTime = PickupTime;
		this.dutiesAL = duties;

	}

	public String getid() {
		return id;
	}

	public void setid(String id) {
		this.id = id;
	}

	public String getpickupLabel() {
		return pickupLabel;
	}

	public void setpickupLabel(String pickupLabel) {
		this.pickupLabel = pickupLabel;
	}

	public String getdestinationLabel() {
		return destinationLabel;
	}

	public void setdestinationLabel(String destinationLabel) {
		this.destinationLabel = destinationLabel;
	}

	public String getstatus() {
		return status;
	}

	public void setstatus(String status) {
		this.status = status;
	}

	public String getPickupTime() {
		return PickupTime;
	}

	public void setPickupTime(String PickupTime) {
		this.PickupTime = PickupTime;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller show up in this object.
	 */
	public ArrayList<String> getdutiesAL(){
		return dutiesAL;
	}

	public void setdutiesAL(ArrayList<String> dutiesAL){
		this.dutiesAL = dutiesAL;
	}
}
