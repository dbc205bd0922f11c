/*
 * Shows JVM heap use in megabytes as a progress bar. initTimer styles the bar and creates a
 * one-second Swing timer that calls update. addNotify starts that timer and removeNotify stops it,
 * so polling runs only while the component is in a displayed hierarchy. update sets the total to
 * the currently allocated heap and the value to the used part of it.
 */
package com.inet.ui.controls;

import com.inet.viewer.messages.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Timer;

/**
 * A memory bar displays the memory usage.
 * It is implemented as a progress bar.
 */
@SuppressWarnings("serial")
public class MemoryBar extends ProgressBar {

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.ui.controls.ProgressBar#initTimer()
     */
    @Override
    void initTimer() {
        setColors(new Color(255, 255, 230), new Color(200, 200, 0));
        setUnit("M");
        setSeparator(" " + Messages.getMsg("MemoryBar.of") + " ");
        setBorder(BorderFactory.createLoweredBevelBorder());
        // Swing timers fire on the event dispatch thread, so update may change the component
        // directly.
        timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                update();
            }
        });
        setMinimumSize(new Dimension(100, 25));
        setPreferredSize(new Dimension(100, 25));
        setMaximumSize(new Dimension(100, 25));
    }

    /**
     * Refreshes the total and used memory in megabytes and the tooltip with the maximum memory.
     */
    private void update() {
        Runtime rt = java.lang.Runtime.getRuntime();
        // Dividing by 1048576 (1024*1024) turns bytes into whole megabytes, truncating, so
        // 268435456 bytes gives 256.
        final int currentMemory = (int)(rt.totalMemory() / 1048576);

        if (currentMemory != getTotal()) setTotal(currentMemory);
        // Used memory is total minus free, so 256 M total with 100 M free shows 156; setters run
        // only when the value changes.
        if ((int)((rt.totalMemory() - rt.freeMemory()) / 1048576) != getValue()) setValue((int)((rt.totalMemory() - rt.freeMemory()) / 1048576));

        setToolTipText(Messages.getMsg("MemoryBar.max_memory") + " " + String.valueOf((int)(rt.maxMemory() / 1048576)) + " M");
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.ui.controls.ProgressBar#addNotify()
     */
    @Override
    public void addNotify() {
        if (!timer.isRunning()) timer.start();
        super.addNotify();
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.ui.controls.ProgressBar#removeNotify()
     */
    @Override
    public void removeNotify() {
        if (timer.isRunning()) timer.stop();
        super.removeNotify();
    }

}
