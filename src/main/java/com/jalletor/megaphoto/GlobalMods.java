/*
 * Holds image-wide adjustments: horizontal and vertical flip signs, a largeRotation step cycling 0
 * to 3, and a free rotation value. It can be sent through an Android Parcel or cloned. Every
 * mutator except setSequence gives sequence a new random value, so matches compares two instances
 * by that token instead of field by field. hasMods and needsColorMap report departures from the
 * reset defaults.
 */
package com.jalletor.megaphoto;

import android.os.Parcel;
import android.os.Parcelable;

public class GlobalMods implements Parcelable, Cloneable {
	/**
	 * Flip fields hold 1 when unflipped, and each change negates them.
	 */
	private int flipHorizontal;
	private int flipVertical;
	private int largeRotation;
	private float rotation;
	private int sequence;

	public GlobalMods() {
		reset();
	}

	/**
	 * Reads fields in the same order writeToParcel writes them; the parcelled sequence replaces
	 * the random one that reset just made.
	 */
	protected GlobalMods(Parcel in) {
		reset();
		rotation = in.readFloat();
		flipHorizontal = in.readInt();
		flipVertical = in.readInt();
		largeRotation = in.readInt();
		sequence = in.readInt();
	}

	private void nextSequence() {
		// Gives a non-negative value below Integer.MAX_VALUE.
		sequence = (int) (Math.random() * Integer.MAX_VALUE);
	}

	/**
	 * Unknown names return false and leave sequence unchanged; a largeRotation of 3 steps back to
	 * 0.
	 */
	public boolean applyChanger(String name) {
		switch (name) {
			case "changeFlipHorizontal":
				flipHorizontal = -flipHorizontal;
				break;
			case "changeFlipVertical":
				flipVertical = -flipVertical;
				break;
			case "changeLargeRotation":
				largeRotation = (largeRotation + 1) % 4;
				break;
			default:
				return false;
		}

		nextSequence();
		return true;
	}

	public void changeFlipHorizontal() {
		flipHorizontal = -flipHorizontal;
		nextSequence();
	}

	public void changeFlipVertical() {
		flipVertical = -flipVertical;
		nextSequence();
	}

	public void changeLargeRotation() {
		largeRotation = (largeRotation + 1) % 4;
		nextSequence();
	}

	/**
	 * Returns -1 for null or for any name other than getRotation.
	 */
	public float getEffectValue(String name) {
		if (name == null) {
			return -1;
		}
		
		if (name.equals("getRotation")) {
			return getRotation();
		}

		return -1;
	}

	public int getFlipHorizontal() {
		return flipHorizontal;
	}

	public int getFlipVertical() {
		return flipVertical;
	}

	public int getLargeRotation() {
		return largeRotation;
	}

	public float getRotation() {
		return rotation;
	}

	public int getSequence() {
		return sequence;
	}

	public boolean hasMods() {
		return needsColorMap() || getLargeRotation() != 0;
	}

	/**
	 * True when the tokens agree, as after clone or a parcel round trip with no change since.
	 */
	public boolean matches(GlobalMods pg) {
		if (pg == null) {
			return false;
		}
		return pg.getSequence() == getSequence();
	}

	/**
	 * A rotation of 0.5 counts as no rotation. largeRotation is not checked here, but hasMods adds
	 * it.
	 */
	public boolean needsColorMap() {
		return getRotation() != 0.5f ||
				getFlipHorizontal() != 1 ||
				getFlipVertical() != 1;
	}

	public void reset() {
		rotation = 0.5f;
		flipHorizontal = 1;
		flipVertical = 1;
		largeRotation = 0;
		// Even when the fields were already at their defaults, a reset makes a new sequence, so
		// earlier copies stop matching.
		sequence = (int) (Math.random() * Integer.MAX_VALUE);
	}

	public boolean setEffectValue(String name, float value) {
		if (name == null) {
			return false;
		}
		
		if (name.equals("setRotation")) {
			setRotation(value);
			return true;
		}

		return false;
	}

	public void setFlipHorizontal(int flipHorizontal) {
		this.flipHorizontal = flipHorizontal;
		nextSequence();
	}

	public void setFlipVertical(int flipVertical) {
		this.flipVertical = flipVertical;
		nextSequence();
	}

	public void setLargeRotation(int largeRotation) {
		this.largeRotation = largeRotation;
		nextSequence();
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
		nextSequence();
	}

	/**
	 * Sets the token directly, without making a new one.
	 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor's read order.
		dest.writeFloat(rotation);
		dest.writeInt(flipHorizontal);
		dest.writeInt(flipVertical);
		dest.writeInt(largeRotation);
		dest.writeInt(sequence);
	}

	public static final Creator<GlobalMods> CREATOR = new Creator<GlobalMods>() {
		@Override
		public GlobalMods createFromParcel(Parcel in) {
			return new GlobalMods(in);
		}

		@Override
		public GlobalMods[] newArray(int size) {
			return new GlobalMods[size];
		}
	};

	@Override
	public GlobalMods clone() {
		try {
			// The sequence is copied too, so a fresh clone matches its source.
			GlobalMods cln = (GlobalMods) super.clone();
			cln.rotation = rotation;
			cln.flipHorizontal = flipHorizontal;
			cln.flipVertical = flipVertical;
			cln.largeRotation = largeRotation;
			cln.sequence = sequence;
			return cln;
		} catch (CloneNotSupportedException cnse) {
			throw new RuntimeException("Cloning failed", cnse);
		}
	}
}
