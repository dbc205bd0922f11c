package com.inet.lib.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This component is a visual helper that can be used to enhance a portion of
 * the user interface by subdividing the window with a label and a separator.
 */
public class LabeledSeparator extends JPanel
{
    private JLabel label;
    
    private JPanel divider = new JPanel(){
    	    @Override
    	    public void paintComponent(Graphics g)
    	    {
    	    	super.paintComponent(g);
    	    	g.setColor(UiStyles.SEPARATOR_COLOR);
    	    	// A 4-pixel bar centered vertically and starting 5 px from the left. The white
    	    	// line one pixel below its top edge gives a highlight, and the black outline is
    	    	// drawn last so it stays on top.
    	    	g.fillRect(5, this.getHeight()/2-2, this.getWidth()-7, 4);  
    	    	g.setColor(Color.WHITE);
    	    	g.drawLine(5, this.getHeight()/2-1, this.getWidth()-3, this.getHeight()/2-1); 
    	    	g.setColor(Color.BLACK);
    	    	g.drawRect(5, this.getHeight()/2-2, this.getWidth()-7, 4);
    	    }
    };
    
    /**
     * Create a new labeled separator.
     * 
     * @param text The text to include on the label
     */
    public LabeledSeparator(String text)
    {
        super();
        this.setLayout(new BorderLayout());
        label = new JLabel(text) {
		@Override
		public Dimension getPreferredSize() {
			Dimension size = super.getPreferredSize();
			// The 5 extra pixels keep the text apart from the bar.
			return new Dimension(size.width + 5, size.height);
		}};
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        add(label, BorderLayout.WEST);
        add(divider, BorderLayout.CENTER);
    }

    /**
     * Create a new labeled separator with a left indent of the label.
     * 
     * @param text The text to include on the label
     * @param leftBorder The left indent of the label in pixels
     */
    public LabeledSeparator(String text, int leftBorder)
    {
    	this(text);
    	// This replaces any existing border of the label, and the indent adds space on the left
    	// only.
    	label.setBorder(BorderFactory.createEmptyBorder(0, leftBorder, 0, 0));
    }
    
    /**
     * Set the text to include on the label
     * @param text The text to include on the label
     */
	public void setText(String text)
    {
        label.setText(text);
    }
    
    /**
     * Returns the JLabel component used on the separator
     * @return The JLabel component used on the separator
     */
    public JLabel getLabel()
    {
    	return label;
    }
}
