/* Stand-in for the vendor imaging library (niplj), which cannot be had: multi-page TIFF page count, page extraction
   and append, done with the JDK's ImageIO TIFF plugin. Errors: -7081 page does not exist, -7001 not a readable TIFF. */
package com.newgen.niplj.fileformat;

import com.newgen.niplj.generic.NGIMException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class Tif6
{
	/** Appends page (1-based) of the TIFF file as a single-page TIFF to out. */
	public static void retrieveTif6Page(String tiffPath, int page, ByteArrayOutputStream out) throws NGIMException, IllegalAccessException
	{
		out.writeBytes(extractPages(read(tiffPath), page, page));
	}

	/** Appends all pages of srcTiff to the end of destTiff. */
	public static void appendTif6IntoTif6(String srcTiff, String destTiff) throws NGIMException
	{
		List<IIOImage> pages = pages(read(destTiff), 1, Integer.MAX_VALUE);
		pages.addAll(pages(read(srcTiff), 1, Integer.MAX_VALUE));
		try {
			Files.write(new File(destTiff).toPath(), write(pages));
		} catch (Exception e) {
			throw new NGIMException(-7001, "Unable to write " + destTiff + ": " + e);
		}
	}

	public static int getPageCount(String tiffPath) throws NGIMException
	{
		ImageReader r = reader(read(tiffPath));
		try {
			return r.getNumImages(true);
		} catch (Exception e) {
			throw new NGIMException(-7001, "Not a readable TIFF: " + e);
		} finally {
			r.dispose();
		}
	}

	/** Pages first..last (1-based, inclusive) of the TIFF bytes as one TIFF. */
	public static byte[] extractPages(byte[] tiff, int first, int last) throws NGIMException
	{
		return write(pages(tiff, first, last));
	}

	private static List<IIOImage> pages(byte[] tiff, int first, int last) throws NGIMException
	{
		ImageReader r = reader(tiff);
		try {
			int n = r.getNumImages(true);
			if (last == Integer.MAX_VALUE) last = n;
			if (first < 1 || last < first || last > n)
				throw new NGIMException(-7081, "Requested page " + (first < 1 || last < first ? first : last) + " does not exist (" + n + " pages)");
			List<IIOImage> list = new ArrayList<>();
			for (int i = first - 1; i < last; i++) list.add(r.readAll(i, null));
			return list;
		} catch (NGIMException e) {
			throw e;
		} catch (Exception e) {
			throw new NGIMException(-7001, "Not a readable TIFF: " + e);
		} finally {
			r.dispose();
		}
	}

	private static ImageReader reader(byte[] tiff) throws NGIMException
	{
		ImageReader r = ImageIO.getImageReadersByFormatName("tiff").next();
		r.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(tiff)));
		return r;
	}

	private static byte[] write(List<IIOImage> pages) throws NGIMException
	{
		ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream o = new MemoryCacheImageOutputStream(b)) {
			w.setOutput(o);
			w.prepareWriteSequence(null);
			for (IIOImage p : pages) w.writeToSequence(p, null);
			w.endWriteSequence();
		} catch (Exception e) {
			throw new NGIMException(-7001, "Unable to write the TIFF: " + e);
		} finally {
			w.dispose();
		}
		return b.toByteArray();
	}

	private static byte[] read(String path) throws NGIMException
	{
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (Exception e) {
			throw new NGIMException(-7001, "Unable to read " + path + ": " + e);
		}
	}
}
