package com.belvodor.phwando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvodor.phwando.model.payment.provider.Commission;

import org.junit.Test;

public class CoreRulesTest extends AppTest {

    /** A band from the server, as ReservePaymentProviderAdapter.parseCommission fills it. */
    private static Commission band(double commission, int lower, int upper) {
        Commission band = new Commission();
        band.setCommission(commission);
        band.setLowerBound(lower);
        band.setUpperBound(upper);
        return band;
    }

    @Test
    public void aCommissionBandHoldsItsBoundsAndAddsItsPercentage() {
        Commission low = band(3, 0, 9999);
        assertTrue(low.isCommission(0));
        assertTrue(low.isCommission(9999));
        assertFalse(low.isCommission(10000));
        assertEquals(3090, low.calculateCommission(3000));
        assertEquals(5075, band(1.5, 0, 100000).calculateCommission(5000));
        assertEquals(2500, band(0, 0, 100000).calculateCommission(2500));
    }
}
