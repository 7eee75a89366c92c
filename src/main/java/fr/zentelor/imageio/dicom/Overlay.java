package fr.zentelor.imageio.dicom;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public abstract class Overlay {

	public static final String TYPE_GRAPHICS = "G";
	public static final String TYPE_ROI = "R";

	private final String type;

	/**
	 * The constructor leaves these unset, and package code fills them in. Until then getBounds
	 * reports a zero size at (minX, minY).
	 */
	int width, height;
	private final int minX, minY;

	private Color color = Color.WHITE;

	private String subtype;

	private Integer roiArea;
	private Double roiMean;
	private Double roiStandardDeviation;
	private String label;
	private String description;

	Overlay(String type, int minX, int minY) {
		this.type = type;
		this.minX = minX;
		this.minY = minY;
	}

	/**
	 * @return the type (ROI or Graphics)
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the minimum X value
	 */
	public int getMinX() {
		return minX;
	}

	/**
	 * @return the minimum Y value
	 */
	public int getMinY() {
		return minY;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return the overlay bounds
	 */
	public Rectangle getBounds() {
		return new Rectangle(minX, minY, width, height);
	}

	/**
	 * @param color the color to set
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Set the color of the overlay based on the index of the overlay.
	 *
	 * @param index       the index of the overlay
	 * @param count       the number of overlay definitions
	 * @param hue         the base hue to use; overlays are spaced on the color wheel based
	 *                    on the specified starting hue
	 * @param saturation  the saturation to use
	 * @param brightness  the brightness to use
	 */
	public void setColor(int index, int count, float hue, float saturation, float brightness) {
		// Adding index/count spaces the overlays evenly round the wheel. For example, index 1 of 4
		// with base hue 0.9 gives 1.15, and dropping the integer part leaves 0.15.
		hue += (float)index / count;
		final int rgb = Color.HSBtoRGB(hue - (int)hue, saturation, brightness);
		if (Overlay.TYPE_ROI.equals(type)) {
			// ROI overlays clear the top alpha bit, so alpha 0xFF becomes 0x7F and the region is
			// drawn partly transparent. Graphics overlays stay opaque.
			setColor(new Color(rgb & 0x7fffffff, true));
		}
		else {
			setColor(new Color(rgb, false));
		}
	}

	public abstract BufferedImage getImageForFrame(int index);

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the subtype
	 */
	public String getSubtype() {
		return subtype;
	}

	/**
	 * @param subtype the subtype to set
	 */
	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return the area
	 */
	public Integer getROIArea() {
		return roiArea;
	}

	/**
	 * @param area the area to set
	 */
	public void setROIArea(Integer area) {
		this.roiArea = area;
	}

	/**
	 * @return the mean pixel value
	 */
	public Double getROIMean() {
		return roiMean;
	}

	/**
	 * @param mean the mean to set
	 */
	public void setROIMean(Double mean) {
		this.roiMean = mean;
	}

	/**
	 * @return the standard deviation
	 */
	public Double getROIStandardDeviation() {
		return roiStandardDeviation;
	}

	/**
	 * @param standardDeviation the standardDeviation to set
	 */
	public void setROIStandardDeviation(Double standardDeviation) {
		this.roiStandardDeviation = standardDeviation;
	}

	final BufferedImage createImage(WritableRaster raster) {
		// The colour is read on each call, so setColor only affects images created afterwards.
		return new BufferedImage(new OverlayColorModel(raster.getSampleModel(), color), raster, false, null);
	}

	abstract void addRaster(WritableRaster raster);

}
