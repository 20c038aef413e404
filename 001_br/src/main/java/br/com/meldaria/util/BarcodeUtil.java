/*
 * Renders a one-dimensional barcode into an RGB image with ZXing, and offers static builders that
 * return it as PNG bytes. An instance holds the state of one render: generate normalizes dpi,
 * calls setDPI to turn dpi into pixel sizes in the horiz and vert nodes, sizes the canvas from
 * those, encodes the code with the writer matching the format name, paints the matrix pixel by
 * pixel, optionally blanks a lower band and prints a caption there, and trims the side margins at
 * 300 and 600 dpi. Each builder creates an instance and passes it to buildCodeBarImg, which runs
 * generate and wraps the encoded PNG in a stream.
 */
package br.com.meldaria.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.meldaria.util.StringUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

public class BarcodeUtil
{
  /**
   * Only 120, 300 or 600 survive generate; any other value is rewritten to 120 before use.
   */
  private int dpi;
  /**
   * Caption text; generate replaces an empty value with the barcode itself.
   */
  private String barcodeMessage;
  private String barcode;
  private BitMatrix bitMatrix = null;

  private String formatoArquivo = "png";
  /**
   * Written by setDPI and read by generate for sizing, so setDPI has to run before the sizing
   * step, which generate does itself.
   */
  private IIOMetadataNode horiz;
  private IIOMetadataNode vert;
  private String barcodeFormat;
  private int matrixWidth;
  private int matrixHeight;
  private BufferedImage img;
  private FontMetrics fm;
  /**
   * When false no band or caption is drawn, whatever barcodeMessage holds.
   */
  private boolean imprimeCod;
  public static final int DPI_120 = 120;
  public static final int DPI_300 = 300;
  public static final int DPI_600 = 600;
  public static final String formato = "png";

  public BarcodeUtil(int dpi, String barcode, String barcodeFormat, boolean imprimeCod, String barcodeMessage)
  {
    this.dpi = dpi;

    this.horiz = null;
    this.vert = null;

    this.barcodeMessage = barcodeMessage;
    this.barcodeFormat = barcodeFormat;
    this.imprimeCod = imprimeCod;
    this.barcode = barcode;
  }

  public BufferedImage generate()
  {
    BarcodeFormat barcodeType;

    if ((this.dpi != DPI_120) && (this.dpi != DPI_300) && (this.dpi != DPI_600))
    {
      this.dpi = DPI_120;
    }
    // Names match case-sensitively; an unknown or null name falls back to Code 128.
    if ("Code128".equals(this.barcodeFormat))
      barcodeType = BarcodeFormat.CODE_128;
    else if ("Code39".equals(this.barcodeFormat))
      barcodeType = BarcodeFormat.CODE_39;
    else if ("Ean8".equals(this.barcodeFormat))
      barcodeType = BarcodeFormat.EAN_8;
    else if ("Ean13".equals(this.barcodeFormat))
      barcodeType = BarcodeFormat.EAN_13;
    else {
      barcodeType = BarcodeFormat.CODE_128;
    }

    setDPI();

    // The pixel size from setDPI is truncated dots per millimetre, so at 300 dpi it is 11 and h =
    // (int)(11*300/25.4)*2 = 129*2 = 258, w = (int)(129.92/0.15) = 866; at 120 dpi h = 36 and w =
    // 125; at 600 dpi h = 1086 and w = 3622.
    int h = (int)(Double.parseDouble(this.vert.getAttribute("value")) * this.dpi / 25.4D) * 2;
    int w = (int)(Double.parseDouble(this.horiz.getAttribute("value")) * this.dpi / 25.4D * 1.0D / 0.15D);

    Color textColor = Color.BLACK;
    Font font = null;

    // An empty code is rejected here, before any writer sees it.
    if (StringUtils.isEmpty(this.barcode)) {
      throw new IllegalArgumentException("O código de barras é obrigatório");
    }

    // Caption font size is picked per dpi: 250, 50 or 8 points.
    if (this.dpi == DPI_600)
      font = new Font("Times", Font.PLAIN, 250);
    else if (this.dpi == DPI_300)
      font = new Font("Times", Font.PLAIN, 50);
    else {
      font = new Font("Times", Font.PLAIN, 8);
    }
    // Assigns the field, so the caption always has text: the code itself when no message was
    // given.
    if (StringUtils.isEmpty(barcodeMessage)) {
      barcodeMessage = barcode;
    }
    try
    {
      // Each writer treats w and h as minimum sizes; the returned matrix may be wider, which the
      // width adjustment below takes in.
      if (barcodeType == BarcodeFormat.CODE_128)
        this.bitMatrix = new Code128Writer().encode(this.barcode, BarcodeFormat.CODE_128, w, h, null);
      else if (barcodeType == BarcodeFormat.CODE_39)
        this.bitMatrix = new Code39Writer().encode(this.barcode, BarcodeFormat.CODE_39, w, h, null);
      else if (barcodeType == BarcodeFormat.EAN_8)
        this.bitMatrix = new EAN8Writer().encode(this.barcode, BarcodeFormat.EAN_8, w, h, null);
      else if (barcodeType == BarcodeFormat.EAN_13)
        this.bitMatrix = new EAN13Writer().encode(this.barcode, BarcodeFormat.EAN_13, w, h, null);
    }
    catch (WriterException e1)
    {
      e1.printStackTrace();
      // The writer's failure is rethrown unchecked with the code in the message, so generate
      // declares no checked exception.
      throw new RuntimeException("Erro ao gerar o cóidog de barras: " + this.barcode, e1);
    }

    // fillRect is called with the default white graphics colour
    // before black is set, which paints the background white.
    w = Math.max(w, this.bitMatrix.getWidth());
    // TYPE_INT_RGB has no alpha, so every pixel is opaque; w already covers any extra matrix
    // columns.
    this.img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2d = this.img.createGraphics();

    g2d.setFont(font);
    this.fm = g2d.getFontMetrics();

    // Measured with the caption font up front; the value centers the caption later.
    int textWidth = this.fm.stringWidth(this.barcodeMessage);
    g2d.fillRect(0, 0, w, h);
    g2d.setColor(textColor);

    this.matrixWidth = this.bitMatrix.getWidth();
    this.matrixHeight = this.bitMatrix.getHeight();
    // At 120 dpi an EAN-8 image leaves its last matrix row unpainted, so the bottom pixel row
    // stays background.
    if ((this.dpi == DPI_120) && (barcodeType == BarcodeFormat.EAN_8)) {
      this.matrixHeight -= 1;
    }

    // Each set module becomes a one-pixel square; cells beyond matrixWidth or matrixHeight stay
    // background.
    for (int i = 0; i < this.matrixWidth; i++) {
      for (int j = 0; j < this.matrixHeight; j++)
        if (this.bitMatrix.get(i, j)) {
          g2d.fillRect(i, j, 1, 1);
        }
    }

    // Band at the bottom of the bars where the text is printed
    double positionBarcode = this.matrixHeight * 0.75D;
    // At 300 dpi with a matrix height of 258 the band starts at row 193 (258*0.75 = 193.5,
    // truncated).
    int posBarcode = (int)positionBarcode;

    double widthPosition = this.matrixWidth * 0.2D;
    // The band height is a fifth of the matrix width, e.g. 173 for an 866-wide matrix, so it can
    // reach past the image bottom, where drawing is clipped.
    int widPosition = (int)widthPosition;

    if (this.imprimeCod) {
       // A fresh Graphics starts again from the default colour, so this fillRect blanks the lower
       // bars before the caption is drawn over them.
       Graphics2D graphics = (Graphics2D)this.img.getGraphics();
      graphics.fillRect(0, posBarcode, this.matrixWidth, widPosition);
      graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

      graphics.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

      graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

      graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

      graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

      graphics.setFont(font);

      graphics.setColor(textColor);

      // x centers the caption on w, e.g. w = 866 and textWidth = 300 give (866 - 298)/2 = 284 by
      // integer division; y is 94% of the matrix height, 243 for a height of 258.
      graphics.drawString(this.barcodeMessage, (int)Math.round(Math.floor((w - (textWidth - 2)) / 2)), (int)Math.round(this.matrixHeight * 0.94D));

      graphics.dispose();
    }
    // Trim the side margins for higher resolutions, never past the first bar
    if (this.dpi == DPI_300) {
      // With a matrix height of 258 at most 51 pixels come off each side, leaving a width of w -
      // 102.
      positionBarcode = this.matrixHeight * 0.2D;
      posBarcode = Math.min((int)positionBarcode, this.bitMatrix.getEnclosingRectangle()[0]);
      this.img = this.img.getSubimage(posBarcode, 0, w - 2 * posBarcode, h);
    } else if (this.dpi == DPI_600) {
      // At 600 dpi the cap is 10%, e.g. (int)(1086*0.1) = 108 pixels per side.
      positionBarcode = this.matrixHeight * 0.1D;
      posBarcode = Math.min((int)positionBarcode, this.bitMatrix.getEnclosingRectangle()[0]);
      this.img = this.img.getSubimage(posBarcode, 0, w - 2 * posBarcode, h);
    }

    return this.img;
  }

  /**
   * Derives whole dots per millimetre from dpi (120 gives 4, 300 gives 11, 600 gives 23) into
   * horiz and vert, which generate reads; it also builds a PNG writer's default metadata and
   * merges those nodes into it.
   */
  public void setDPI()
  {
    Iterator iw = ImageIO.getImageWritersByFormatName(this.formatoArquivo);
    if (iw == null) throw new IllegalStateException("Erro ao definir o formado PNG");
    ImageWriter writer = (ImageWriter)iw.next();

    ImageWriteParam writeParam = writer.getDefaultWriteParam();
    ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
    IIOMetadata metadata = writer.getDefaultImageMetadata(typeSpecifier, writeParam);

    double dotsPerMilli = 1 * this.dpi / 25.4D;
    this.horiz = new IIOMetadataNode("HorizontalPixelSize");

    int node = (int)dotsPerMilli;
    this.horiz.setAttribute("value", Integer.toString(node));
    this.vert = new IIOMetadataNode("VerticalPixelSize");

    node = (int)dotsPerMilli;
    this.vert.setAttribute("value", Integer.toString(node));
    IIOMetadataNode dim = new IIOMetadataNode("Dimension");
    dim.appendChild(this.horiz);
    dim.appendChild(this.vert);
    IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
    root.appendChild(dim);
    try {
      // A rejected tree is only printed; horiz and vert are already set, so generate still
      // proceeds.
      metadata.mergeTree("javax_imageio_1.0", root);
    } catch (IIOInvalidTreeException e) {
      e.printStackTrace();
    }
  }

  /**
   * Encodes the generated image as PNG in memory and returns a stream over those bytes; exceptions
   * from generate pass through unchanged.
   */
  private static InputStream buildCodeBarImg(BarcodeUtil bc) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(bc.generate(), "png", out);

    return new ByteArrayInputStream(out.toByteArray());
  }

  /**
   * One-argument builders use 300 dpi and no caption.
   */
  public static InputStream buildCode128(String cod) throws IOException {
    BarcodeUtil barcodeUtil = new BarcodeUtil(DPI_300, cod, "Code128", false, null);
    return buildCodeBarImg(barcodeUtil);
  }
  /**
   * Always prints a caption; a null or empty texto makes it the code itself.
   */
  public static InputStream buildCode128(String cod, String texto) throws IOException {
    BarcodeUtil barcodeUtil = new BarcodeUtil(DPI_300, cod, "Code128", true, texto);
    return buildCodeBarImg(barcodeUtil);
  }
  /**
   * The caption is printed only when texto is non-null; a dpi other than 120, 300 or 600 becomes
   * 120.
   */
  public static InputStream buildCode128(String cod, String texto, int dpi) throws IOException {
    BarcodeUtil barcodeUtil = new BarcodeUtil(dpi, cod, "Code128", texto != null, texto);
    return buildCodeBarImg(barcodeUtil);
  }
  public static InputStream buildEan8(String cod) throws IOException {
    BarcodeUtil barcodeUtil = new BarcodeUtil(DPI_300, cod, "Ean8", false, null);
    return buildCodeBarImg(barcodeUtil);
  }

  public static InputStream buildEan8(String cod, String texto) throws IOException {
    BarcodeUtil barcodeUtil = new BarcodeUtil(DPI_300, cod, "Ean8", true, texto);
    return buildCodeBarImg(barcodeUtil);
  }
  
  public static InputStream buildEan8(String cod, String texto, int dpi) throws IOException {
	    BarcodeUtil barcodeUtil = new BarcodeUtil(dpi, cod, "Ean8", texto != null, texto);
	    return buildCodeBarImg(barcodeUtil);
	  }
  public static InputStream buildEan13(String cod) throws IOException {
    BarcodeUtil barcodeUtil = new BarcodeUtil(DPI_300, cod, "Ean13", false, null);
    return buildCodeBarImg(barcodeUtil);
  }
  public static InputStream buildEan13(String cod, String texto) throws IOException {
    BarcodeUtil barcodeUtil = new BarcodeUtil(DPI_300, cod, "Ean13", true, texto);
    return buildCodeBarImg(barcodeUtil);
  }
  
  public static InputStream buildEan13(String cod, String texto, int dpi) throws IOException {
	    BarcodeUtil barcodeUtil = new BarcodeUtil(dpi, cod, "Ean13", texto != null, texto);
	    return buildCodeBarImg(barcodeUtil);
	  }
}
