/*
 * Renders a source image into a new ARGB image: it is scaled into a box, placed inside margins
 * according to the alignment, mirrored into a gap below, faded by a gradient toward the background
 * color, and optionally captioned in that gap. The setters only store values in fields, and
 * addReflectionWithCaption reads them on every call, so setters may be called in any order. A
 * caption is drawn either plainly centered or, when a glow is configured, through drawGlowText,
 * which uses applyGlow on an offscreen copy of the text.
 */
package com.inet.lib.caption;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Renders an image into a box with a fading reflection below it and an optional caption.
 */
public class ImageCaptioner {
  
  /**
   * center puts the scaled image halfway down the free vertical space of the box, baseline puts it
   * at the bottom, and autoscale puts it at the top and stretches it to the full box.
   */
  public static enum Alignment {center,baseline,autoscale}; 
  
  /**
   * Height of the reflection strip below the box, in pixels or, when gapIsPercent is set, as a
   * percentage of the box height including margins.
   */
  private int gap=30;
  /**
   * Box width and height are pixels, or percentages of the source size when scaleByPercent is set.
   */
  private int width=96;
  private int height=96;
  private boolean scaleByPercent=false;
  private boolean gapIsPercent=false;
  private Color bgColor=Color.WHITE;
  
  private Color glowColor=null;
  private int glowRadius=0;
  
  private Alignment alignment=Alignment.baseline;
  
  private int borderWidth=0;
  private Color borderColor=Color.GRAY;
  
  private boolean drawBorderLine=true;
  /**
   * Alpha of the background-colored overlay at the top of the reflection; the gradient always ends
   * fully opaque.
   */
  private int alpha=170;
  
  private Insets margin=new Insets(0,0,0,0);
  

  public void setGap(int gap,boolean percent){
    this.gap=gap;
    this.gapIsPercent=percent;
  }
  
  public void setSize(int w,int h, boolean scaleByPercent){
    this.width=w;
    this.height=h;
    this.scaleByPercent=scaleByPercent;
  }
  
  public void setBackgroundColor(Color c){
    this.bgColor=c;
  }
  
  public void setAlignment(Alignment alignement){
    this.alignment=alignement;
  }
  
  public void setBorder(int width, Color color){
    this.borderWidth=width;
    this.borderColor=color;
  }
  
  public void setDrawBorderLine(boolean value){
    this.drawBorderLine=value;
  }
  
  public void setGlow(Color c, int radius){
    this.glowColor=c;
    this.glowRadius=radius;
  }
 
  private Dimension computeSize(Dimension s){
    // With percent scaling, a 400x300 source and width 50 gives a 200 pixel wide box.
    int w= this.scaleByPercent ? s.width*this.width/100 : this.width;
    int h= this.scaleByPercent ? s.height*this.height/100 : this.height;
    return new Dimension(w,h);
  }
  
  /**
   * Keeps the aspect ratio by matching the longer side to the box side: a 400x300 image in a
   * 200x200 box gives s=2.0 and 200x150. Percent scaling and autoscale return the box unchanged,
   * which stretches the image.
   */
  private Dimension fitSize(Dimension imageSize, Dimension size){
    if(this.scaleByPercent|| this.alignment==Alignment.autoscale)
      return size;
    if(imageSize.width==imageSize.height)
      return size;
    else if(imageSize.width<imageSize.height){
      double s=imageSize.height/((double)size.height);
      return new Dimension((int)Math.round(imageSize.width/s),size.height);
    }
    else{
      double s=imageSize.width/((double)size.width);
      return new Dimension(size.width,(int)Math.round(imageSize.height/s));
    }
  }
  
  private int alignOffset(Dimension boxSize, Dimension size){
      // Free vertical space: a 200 high box holding a 150 high image gives 50, so center returns
      // 25 and baseline returns 50.
      int h=boxSize.height-size.height;
      switch (this.alignment) {
          case center:
             return h/2;
          case baseline:
              return h;
          case autoscale:
              return 0;
      }
      return 0;
  }
  
  private void drawBorder(Rectangle r, Graphics2D g){
    if(this.borderWidth<=0)
      return;
    // The stroke is centered on the rectangle outline, so the rectangle is shrunk by half the
    // width on each side to keep the stroke inside; this mutates the caller's rectangle.
    r.x=r.x+this.borderWidth/2;
    r.y=r.y+this.borderWidth/2;
    r.height=r.height-this.borderWidth;
    r.width=r.width-this.borderWidth;
    g.setColor(this.borderColor);
    g.setStroke(new BasicStroke(this.borderWidth));
    g.drawRect(r.x,r.y,r.width,r.height);
  }
  
  /**
   * set the transparency of the reflection
   * @param alpha 0-255
   */
  public void setAlpha(int alpha){
    this.alpha= (alpha<0) ? 0 : ((alpha>255) ? 255 : alpha);
  }
  
  public void setMargin(Insets margin){
    this.margin=margin;
  }
  
  private float brightness(int argb){
    // Luminance weighted per channel, multiplied by the pixel alpha so fully transparent pixels
    // count as 0.
    return (0.3f*((argb>>16)&0xFF)+ 0.59f*((argb>>8)&0xFF)+ 0.11f*(argb&0xFF))*(argb>>24&0xFF);
  }
  
  private int withAlpha(int argb,float alpha){
    // Scales only the alpha channel by the factor and keeps the RGB bits.
    int a=((int)(((argb>>24)&0xFF)*alpha))<<24;
    return (argb&0x00FFFFFF)+a;
  }
  
  /**
   * Apply a hard edge glow
   * @param img the source image
   * @param radius the glow radius in pixels
   * @param size the area of the image to process
   * @return a new image containing only the glow
   */
  public BufferedImage applyGlow(BufferedImage img, int radius, Rectangle size){
    // The result has the source size; only pixels inside the area are written, all others stay
    // zero.
    BufferedImage open = new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
    int argb=0;
    float maxBr=0.0f;
    for(int x=size.x; x<(size.width+size.x);x++){
      for(int y=size.y; y<(size.height+size.y);y++){
        maxBr=0.0f;
        float dist=Float.MAX_VALUE;
        // For each pixel the weight of a neighbor falls linearly to 0 at the radius, and the
        // brightest weighted neighbor inside the circle is kept along with its distance.
        for(int i=-radius;i<=radius;i++){
          for(int j=-radius;j<=radius;j++){
            int col=pixelAt(img,x+i,y+j);
            float d=(float)Math.sqrt(i*i+j*j);
            float brightness = brightness(col)*(1-d/radius);
            if(brightness>maxBr&& d<=radius){
              argb=col;
              maxBr=brightness;
              dist=d;
            }
          }
        }
        // The pixel takes that neighbor's color with alpha scaled by 1-dist/radius, so a bright
        // pixel itself (distance 0) keeps its full alpha.
        if(maxBr>0)
          open.setRGB(x, y, withAlpha(argb,1-dist/radius));
      }
    }
    return open;
  }
  
  private int pixelAt(BufferedImage img, int x, int y){
    // Neighbors outside the image count as 0, so the search window may extend past the edges.
    if(x<0||y<0||x>=img.getWidth()|| y>=img.getHeight()){
      return 0;
    }
    return img.getRGB(x, y);
  }
  
  private void drawCenteredText(String text,Font font, Color color,Graphics2D g, int centerX, int blY){
    FontMetrics fm=g.getFontMetrics(font);
    int n=text.length();
    // The value in centerX serves as the available width; the text loses one character per pass
    // and gets "..." appended until it fits.
    while(fm.stringWidth(text)>centerX){
      n--;
      text=text.substring(0, n)+"...";
    }
    Rectangle2D r=fm.getStringBounds(text, g);
    g.setFont(font);
    g.setColor(color);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // Centers horizontally within that width and puts the vertical middle of the text at blY.
    g.drawString(text, (int)((centerX-r.getWidth())/2), blY-(int)(r.getHeight()/2)+fm.getAscent());
  }
  
  private void drawGlowText(String text,Font font, Color color,Graphics2D gr, Rectangle r){
    Rectangle rect=gr.getClip().getBounds();
    // The offscreen image matches the current clip bounds, which the caller sets to the caption
    // strip.
    BufferedImage img=new BufferedImage(rect.width,rect.height,BufferedImage.TYPE_INT_ARGB);
    Graphics2D g=(Graphics2D)img.getGraphics();
    FontMetrics fm=gr.getFontMetrics(font);
    int n=text.length();
    while(fm.stringWidth(text)>rect.width){
      n--;
      text=text.substring(0, n)+"...";
    }
    Rectangle2D r2=fm.getStringBounds(text, gr);
    g.setFont(font);
    g.setColor(this.glowColor);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    // The text is drawn first in the glow color without antialiasing, giving hard edges as the
    // glow source.
    g.drawString(text, (int)((rect.width-r2.getWidth())/2), (int)(r2.getHeight()/2)+fm.getAscent());
    // limit the glow to the image width when the glow has the background color
    Rectangle glowArea=rect;
    if(this.glowColor.equals(this.bgColor)){
      glowArea=new Rectangle((rect.width-r.width)/2,0,r.width,rect.height);
    }
    // applyGlow returns an image holding only the glow, so the text is drawn again on top in the
    // text color.
    img=applyGlow(img, this.glowRadius, glowArea);
    Graphics2D g2=(Graphics2D)img.getGraphics();
    g2.setFont(font);
    g2.setColor(color);
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    g2.drawString(text, (int)((rect.width-r2.getWidth())/2), (int)(r2.getHeight()/2)+fm.getAscent());
    // Composited at the clip origin so the offscreen coordinates line up with the strip.
    gr.drawImage(img,rect.x,rect.y,new Color(0,0,0,0),null );
  }
  
  public Image addReflection(Image image){
    return  addReflectionWithCaption(image,null,null,null);
  }
  
  public Image addReflectionWithCaption(Image image, String caption, Color textColor, Font textFont){
    Dimension is=new Dimension(image.getWidth(null),image.getHeight(null));
    Dimension d=computeSize(is);
    Dimension s=fitSize(is,d);
    // Example: a 200 wide box with 100 pixel left and right margins gives d.width 400, and a 200
    // wide image gets x=100.
    int y=alignOffset(d,s)+this.margin.top;
    d.height=d.height+this.margin.top+this.margin.bottom;
    d.width=d.width +this.margin.left+this.margin.right;
    int x=(d.width-s.width)/2;
    int y2=y+s.height;
    int gap=this.gapIsPercent ? this.gap*d.height/100 : this.gap;
    int h=d.height+gap;
    // Canvas height is the box plus margins plus the gap.
    BufferedImage img =new BufferedImage(d.width,h,BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2=(Graphics2D)img.getGraphics();
    
    // draw background
    g2.setColor(this.bgColor);
    g2.fillRect(0, 0, d.width,h);
    
    // draw image
    g2.drawImage(image, x, y, s.width,s.height,this.bgColor,null);
    
    // draw reflection
    if(gap>0){
      Shape savedClip=g2.getClip();
      if(!this.drawBorderLine){
        // Without a border line the clip excludes the border width on both sides, so the
        // reflection is narrower than the bordered image.
        g2.setClip(new Rectangle(x+this.borderWidth, y2,s.width-this.borderWidth*2,gap));
      }
      // Swapping the source y coordinates flips the image vertically into a strip of s.height
      // directly below it.
      g2.drawImage(image, x, y2, x+s.width, y+s.height*2, 0, is.height, is.width, 0,this.bgColor,null);
      g2.setClip(savedClip);
    }
    
    // draw image border
    drawBorder(new Rectangle(x,y,s.width,s.height), g2);
    
    // draw reflection border
    if(gap>0){
      if(this.drawBorderLine)
        drawBorder(new Rectangle(x,y2-1,s.width,s.height), g2);
    
      // add fade out reflection
      Color c=new Color(this.bgColor.getRed(),this.bgColor.getGreen(),this.bgColor.getBlue(),this.alpha);
      Color c2=new Color(this.bgColor.getRed(),this.bgColor.getGreen(),this.bgColor.getBlue(),255);
      // Fades from the configured alpha at the top of the reflection to opaque background at the
      // end of the gap; the fill runs to the canvas bottom.
      g2.setPaint(new GradientPaint(0,y2,c,0,y2+gap,c2));
      g2.fillRect(0, y2, d.width,h);
      // add caption
      if(caption!=null){
        // The caption is clipped to a full-width strip as high as the gap, starting at the bottom
        // of the image.
        g2.setClip(new Rectangle(0, y2,(int)d.getWidth(),gap));
        // The glow path is taken only with a glow color, a positive radius and a reflection that
        // is not fully covered.
        if(this.glowColor!=null && this.glowRadius>0&& this.alpha!=255){
          drawGlowText(caption, textFont, textColor, g2,new Rectangle(x,y,s.width,s.height));
        }
        else{
          // y+gap/2+s.height equals y2+gap/2, the middle of the gap.
          drawCenteredText(caption, textFont, textColor, g2,(int)d.getWidth(),y+gap/2+s.height);
        }
      }
    }
    
    g2.dispose();
    return img;
  }
  
  public static void main(String[] args) {
    // Demo that renders one image with a long caption, showing the truncation, and displays it in
    // a frame.
    ImageIcon icon=new ImageIcon("/home/demo/Bilder Download/16uhr-4.jpg");
    ImageCaptioner no=new ImageCaptioner();
    no.setGap(40,false);
    no.setSize(200, 200, false);
    no.setAlignment(Alignment.baseline);
    no.setBackgroundColor(Color.BLUE);
    no.setBorder(3, Color.GRAY);
    no.setAlpha(100);
    no.setDrawBorderLine(false);
    no.setMargin(new Insets(200,100,200,100));
    no.setGlow(Color.BLUE, 5);
   JFrame f=new JFrame();
   JLabel label=new JLabel(new ImageIcon(no.addReflectionWithCaption(icon.getImage(),"TestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabelTestlabel",Color.WHITE, new Font(Font.SERIF,Font.BOLD,12))));
   f.setBackground(Color.GRAY);
   label.setBackground(Color.GRAY);
   label.setOpaque(false);
   f.setLayout(new BorderLayout());
   f.add(label,BorderLayout.CENTER);
   f.pack();
   f.setVisible(true);
   f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  }

}
