/*
 * Slides a rounded blue bubble holding a localized page count message in from the bottom.
 * showNotice slides it fully in over 300 ms. When that animation ends, hideNotice slides it back
 * out after a 7000 ms start offset. Both methods share one animation runner field, and each new
 * animation cancels the running one, so calling showNotice again restarts the sequence and drops
 * any pending hide.
 */
package com.inet.pdfc.gui.export;

import de.anormalmedia.vividswinganimations.listener.AnimationAdapter;
import de.anormalmedia.vividswinganimations.panels.SlidePanel;
import de.anormalmedia.vividswinganimations.panels.SlidePanelAnimation;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.inet.pdfc.i18n.Messages;

/**
 * A small infotooltip to show some specific additional information about the 
 * total number of pages!
 */
public class PageCountNotice extends SlidePanel
{
    /**
     * Runner of the current show or hide animation; replaced on every call.
     */
    private DefaultAnimationRunner animationRunner;

    /**
     * Creates new notice message.
     */
    public PageCountNotice()
    {
        super(DIRECTION.fromBottom);
        setLayout(new BorderLayout());
        add(new MessageBubble(Messages.getMsg("Export.printerDialog.pageCountMessage")));
    }

    /**
     * shows a notice about page count. the notice starts to hide itself again 7 seconds after it was shown.
     */
    public void showNotice()
    {
        if (animationRunner != null)
        {
            animationRunner.cancel();
        }
        animationRunner = new DefaultAnimationRunner();
        // Target slide value 1f means fully shown; start offset 0 starts the slide at once.
        SlidePanelAnimation animation = new SlidePanelAnimation(this, 1f);
        animation.setStartOffset(0);
        animation.setDuration(300);
        animation.addAnimationListener(new AnimationAdapter()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public void animationStarted()
            {
                setVisible(true);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void animationFinished()
            {
                // The hide is chained to the end of the show, so the seven seconds count only from
                // when the panel is fully in.
                hideNotice(7000);
            }
        });
        animationRunner.addAnimation(animation);
        animationRunner.start();
    }

    private void hideNotice(int startOffset)
    {
        // Already fully hidden, so there is nothing to animate and the current runner is left
        // alone.
        if (getSlideValue() == 0f)
        {
            return;
        }

        if (animationRunner != null)
        {
            animationRunner.cancel();
        }
        animationRunner = new DefaultAnimationRunner();
        SlidePanelAnimation animation = new SlidePanelAnimation(this, 0);
        // startOffset delays the slide to 0; showNotice passes 7000, seven seconds.
        animation.setStartOffset(startOffset);
        animation.setDuration(300);
        animationRunner.addAnimation(animation);
        animationRunner.start();
    }

    private static class MessageBubble extends JPanel
    {
        private static final Color BG_COLOR = new Color(51, 150, 255);
        private static final Color SHADOW_COLOR = BG_COLOR.darker();

        public MessageBubble(String message)
        {
            super(new BorderLayout());
            setOpaque(false);
            JLabel comp = new JLabel(message);
            comp.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
            comp.setHorizontalAlignment(JLabel.CENTER);
            comp.setForeground(Color.white);
            add(comp, BorderLayout.CENTER);
        }

        /**
         * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
         */
        @Override
        protected void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(SHADOW_COLOR);
            // Both rectangles are twice the panel height, so their lower corners fall outside the
            // panel and only the top corners show rounded. The fill is 1 pixel smaller than the
            // shadow on top, left and right, leaving a darker 1 pixel rim; for width 200 the
            // shadow covers x 10 to 190 and the fill x 11 to 189. The 10 pixel side inset matches
            // the label's empty border.
            g2.fillRoundRect(10, 0, getWidth() - 20, getHeight() * 2, 20, 20);
            g2.setPaint(BG_COLOR);
            g2.fillRoundRect(11, 1, getWidth() - 2 - 20, getHeight() * 2 - 2, 19, 19);
        }

    }
}
