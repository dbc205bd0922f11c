package com.inet.report.config.validation.rules;

import com.inet.report.config.condition.Condition;
import com.inet.report.config.d.b.property.ChoiceItem;
import com.inet.report.config.d.b.property.MultiValueProperty;
import com.inet.report.config.d.b.property.Property;

import java.io.Serializable;
import java.util.List;

/**
 * Validator to test if the selected original value of the {@link MultiValueProperty} is missing in the list of choices
 * available to the user.
 *
 * @param <T> the generic type of the input value
 */
public class OriginalValueValidator<T extends Serializable> implements Validator<T>
{
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public ValidationMessage validate( Property<T> property )
    {
        // Other property types have no choices and always pass.
        if ( !( property instanceof MultiValueProperty ) )
        {
            return null;
        }

        MultiValueProperty<T> multiValueProperty = (MultiValueProperty<T>)property;
        Serializable selected = multiValueProperty.getSelected();
        List<ChoiceItem<T>> choices = multiValueProperty.getChoices();
        if ( choices == null || selected == null )
        {
            return null;
        }

        // Choices are checked in list order, and the first matching choice decides the message.
        for ( ChoiceItem<T> choice : choices )
        {
            Serializable value = choice.getValue();
            // A required choice that is selected fails only while the property's context is
            // hidden.
            if ( choice.isRequired()
                    && property.getContext() != null
                    && !property.getContext().isVisible()
                    && selected.equals( value ) )
            {
                // original value + config is not visible
                return new ValidationMessage( "error.validator.originalvalue.missingpluslicense", choice.getLabel());
            }

            Condition condition = choice.getValidator();
            if ( condition != null )
            {
                // An unavailable choice is an error only when it is the selected one. Unselected
                // unavailable choices are ignored.
                if ( !condition.check() && selected.equals( value ) )
                {
                    // original value and config is visible, but not available.
                    return new ValidationMessage( "error.validator.originalvalue.notavailable", choice.getLabel());
                }
            }
        }

        return null;
    }

}
