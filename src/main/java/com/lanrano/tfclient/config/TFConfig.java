/*
 * Holds a light's capability report (error flag and message, availability, strobe, variable
 * brightness, number of brightness levels, and a list of TFConfigLight) so it can cross process
 * boundaries as a Parcel or through Java serialization. writeToParcel and the Parcel constructor
 * are mirror images. They must keep exactly the same field order: error byte, message string,
 * three flag bytes, level int, then the list.
 */
package com.lanrano.tfclient.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class TFConfig implements Serializable, Parcelable
{
	/**
	 * Fixed so that Java serialization accepts instances written with this same field layout.
	 */
	private static final long	serialVersionUID	= 3324642202379456041L;

	private boolean				hasError;

	private String				errorMessage;

	private boolean				isAvailable;

	private boolean				hasStrobe;

	private boolean				hasVarBrightness;

	private int					totalBrightnessLevels;

	private ArrayList<TFConfigLight> lights;

	public TFConfig(boolean isAvailable, boolean lightHasStrobe, boolean lightHasVariableBrightness,
			int totalBrightnessLevels, boolean hasError, String errorMessage, ArrayList<TFConfigLight> lights)
	{
		this.isAvailable = isAvailable;
		hasStrobe = lightHasStrobe;
		hasVarBrightness = lightHasVariableBrightness;
		this.totalBrightnessLevels = totalBrightnessLevels;
		this.hasError = hasError;
		this.errorMessage = errorMessage;
		this.lights = lights;
	}

	/**
	 * Reads fields in the order writeToParcel writes them. Any flag byte other than 1 reads back
	 * as false, and list elements are loaded with this class's class loader.
	 */
	public TFConfig(Parcel in)
	{
		hasError = (in.readByte() == 1);
		errorMessage = in.readString();
		isAvailable = (in.readByte() == 1);
		hasStrobe = (in.readByte() == 1);
		hasVarBrightness = (in.readByte() == 1);
		totalBrightnessLevels = in.readInt();
		lights = in.readArrayList(getClass().getClassLoader());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * Never returns null. When no list was given, a fresh empty list is returned each call, so
	 * changes made to it are not kept.
	 */
	public ArrayList<TFConfigLight> getLights()
	{
		if (lights != null)
		{
			return lights;
		}
		else
		{
			return new ArrayList<TFConfigLight>();
		}
	}

	public int getTotalBrightnessLevels()
	{
		return totalBrightnessLevels;
	}

	public boolean hasError()
	{
		return hasError;
	}

	public boolean isLightAvailable()
	{
		return isAvailable;
	}

	public boolean lightHasStrobe()
	{
		return hasStrobe;
	}

	public boolean lightHasVariableBrightness()
	{
		return hasVarBrightness;
	}

	/**
	 * Each boolean takes one byte (1 or 0), because the Parcel constructor compares each byte to
	 * 1.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeByte((byte) (hasError ? 1 : 0));

		dest.writeString(errorMessage);

		dest.writeByte((byte) (isAvailable ? 1 : 0));

		dest.writeByte((byte) (hasStrobe ? 1 : 0));

		dest.writeByte((byte) (hasVarBrightness ? 1 : 0));

		dest.writeInt(totalBrightnessLevels);

		dest.writeList(lights);
	}

	/**
	 * Required by the Parcelable contract; unparcelling goes through the Parcel constructor.
	 */
	public static final Parcelable.Creator<TFConfig>	CREATOR	= new Parcelable.Creator<TFConfig>()
																{
																	public TFConfig createFromParcel(Parcel in)
																	{
																		return new TFConfig(in);
																	}

																	public TFConfig[] newArray(int size)
																	{
																		return new TFConfig[size];
																	}
																};
}
