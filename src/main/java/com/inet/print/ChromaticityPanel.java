/*
 * Builds a titled panel with two grouped radio buttons for monochrome and color plus a
 * transparency check box, and records the user's choices in the owner's shared attribute set. The
 * panel is the action listener of all three controls: each click goes through actionPerformed,
 * which adds the matching Chromaticity or adds or removes a TransparencyAttribute. updateInfo
 * reads the print service and the current attributes to enable the buttons and restore the
 * selections. ensureChromaticity writes the displayed choice only when the attribute set has no
 * chromaticity yet.
 */
package com.inet.print;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.print.attribute.standard.Chromaticity;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Panel for selecting the chromaticity and the transparency of a print job.
 */
class ChromaticityPanel extends JPanel implements ActionListener
{

    /**
     * Supplies the attribute set, print service, doc flavor, messages and mnemonics that every
     * method here reads or writes.
     */
    private final PrintSupport owner;

    private final String borderTitle;

    /**
     * Both buttons share one ButtonGroup, so at most one is selected, and that selection is the
     * chromaticity shown to the user.
     */
    private JRadioButton monochromeButton, colorButton;

    private JCheckBox transparencyCheckBox;

    public ChromaticityPanel(final PrintSupport owner)
    {
        this.owner = owner;
        borderTitle = this.owner.getMsg("border.chromaticity");
        final GridBagLayout layout = new GridBagLayout();
        final GridBagConstraints constraints = new GridBagConstraints();
        setLayout(layout);
        setBorder(BorderFactory.createTitledBorder(borderTitle));
        constraints.fill = GridBagConstraints.BOTH;
        // REMAINDER puts each control on its own row, and the vertical weight spreads the rows
        // over the panel's height.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weighty = 1.;

        final ButtonGroup group = new ButtonGroup();

        monochromeButton = PrintSupport.createRadioButton("radiobutton.monochrome", this.owner.getMsg("radiobutton.monochrome"),
                                          this.owner.getMnemonic("radiobutton.monochrome.mnemonic"), this);
        // Monochrome is preselected so the group starts with a choice, but nothing is written to
        // the attributes until a click or ensureChromaticity.
        monochromeButton.setSelected(true);
        group.add(monochromeButton);
        PrintSupport.addToGrid(monochromeButton, this, layout, constraints);

        colorButton = PrintSupport.createRadioButton("radiobutton.color", this.owner.getMsg("radiobutton.color"),
                                     this.owner.getMnemonic("radiobutton.color.mnemonic"), this);
        group.add(colorButton);
        PrintSupport.addToGrid(colorButton, this, layout, constraints);

        transparencyCheckBox = PrintSupport.createCheckBox("checkbox.transparency", this.owner.getMsg("checkbox.transparency"),
                                              this.owner.getMnemonic("checkbox.transparency.mnemonic"), this);
        PrintSupport.addToGrid(transparencyCheckBox, this, layout, constraints);

    }

    public void actionPerformed(final ActionEvent e)
    {
        final Object source = e.getSource();
        if (source == monochromeButton)
        {
            owner.attributes.add(Chromaticity.MONOCHROME);
        }
        else if (source == colorButton)
        {
            owner.attributes.add(Chromaticity.COLOR);
        }
        else if (source == transparencyCheckBox)
        {
            if (transparencyCheckBox.isSelected())
            {
                // The attribute's category is its own class, which is why removal by
                // TransparencyAttribute.class below matches it.
                owner.attributes.add(new TransparencyAttribute());
            }
            else
            {
                owner.attributes.remove(TransparencyAttribute.class);
            }
        }
    }

    /**
     * Updates the enabled and selected states from the print service and the current attributes.
     */
    public void updateInfo()
    {
        final Class chromaticityClass = Chromaticity.class;

        boolean monochromeSupported = false, colorSupported = false;
        // If the service does not support the category, both flags stay false and both buttons are
        // disabled.
        if (owner.printService.isAttributeCategorySupported(chromaticityClass))
        {
            final Object supportedAttributeValues = owner.printService.getSupportedAttributeValues(chromaticityClass, owner.docFlavor, owner.attributes);
            // Any result other than a Chromaticity array, including null, also leaves both options
            // unsupported.
            if (supportedAttributeValues instanceof Chromaticity[])
            {
                final Chromaticity[] values = (Chromaticity[]) supportedAttributeValues;
                for (int i = 0; i < values.length; i++)
                {
                    final Chromaticity chromaticity = values[i];
                    if (chromaticity == Chromaticity.MONOCHROME)
                    {
                        monochromeSupported = true;
                    }
                    else if (chromaticity == Chromaticity.COLOR)
                    {
                        colorSupported = true;
                    }
                }
            }
        }
        monochromeButton.setEnabled(monochromeSupported);
        colorButton.setEnabled(colorSupported);

        // The selection comes from the attribute set first, then the service default, then
        // monochrome; for example, an empty set and a service default of COLOR select the color
        // button.
        Chromaticity chromaticity = (Chromaticity) owner.attributes.get(chromaticityClass);
        if (chromaticity == null)
        {
            chromaticity = (Chromaticity) owner.printService.getDefaultAttributeValue(chromaticityClass);
            if (chromaticity == null)
            {
                chromaticity = Chromaticity.MONOCHROME;
            }
        }
        // Any value other than MONOCHROME selects the color button.
        if (chromaticity == Chromaticity.MONOCHROME)
        {
            monochromeButton.setSelected(true);
        }
        else
        {
            colorButton.setSelected(true);
        }

        // The check box mirrors whether a TransparencyAttribute is present in the set.
        transparencyCheckBox.setSelected(owner.attributes.get(TransparencyAttribute.class) != null);
    }

    public void ensureChromaticity()
    {
        // make sure, the actual (earlier defined) chromaticity is never "overwritten"
        // by the standard chromaticity displayed here, just because this panel was not touched before
        if ((Chromaticity) owner.attributes.get(Chromaticity.class) == null)
        {
            // For example, if updateInfo selected color from the service default and the user
            // never clicked, COLOR is added here.
            if (monochromeButton.isSelected())
                owner.attributes.add(Chromaticity.MONOCHROME);
            else
                owner.attributes.add(Chromaticity.COLOR);
        }
    }
}
