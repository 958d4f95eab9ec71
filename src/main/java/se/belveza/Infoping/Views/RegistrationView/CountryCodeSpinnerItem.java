/*
 * Wraps one CountryCode for a spinner entry; it adds no behaviour and only returns the wrapped
 * code.
 */
package se.belveza.Infoping.Views.RegistrationView;

import se.belveza.Infoping.Entities.CountryCode;

public class CountryCodeSpinnerItem {

    private CountryCode countryCode;

    public CountryCodeSpinnerItem(CountryCode countryCode) {
        this.countryCode = countryCode;
    }

    public CountryCode getCountryCode() {
        return countryCode;
    }
}
