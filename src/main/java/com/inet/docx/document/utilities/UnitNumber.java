package com.inet.docx.document.utilities;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Internal representation of a unit, that is parsed from a string.
 * e.g. "1.5pt" will represent the unit Pt with value 1.5
 *
 */
public class UnitNumber {

	private final double number;
	private final UnitNumber.Unit unit;
	/**
	 * Stays 1 unless a plain number is given with a factor that matches no unit.
	 */
	private double defaultFactor = 1;
	
	/**
	 * Supported unit types with calculation factor 
	 */
	public enum Unit {

		NONE("none", 1),
		PIXEL("px", 15d),
		/**
		 * Factors convert to twips: 20 per point, so 1440 per inch.
		 */
		POINTS("pt", 20d),
		MM("mm", 56.69291338583),
		/**
		 * CM reads MM's factor, so MM must stay declared before CM.
		 */
		CM("cm", MM.twipsFactor * 10),
		INCH("in", 72 * 20d),
		EMU("emu", 0.0015748031496062992),
		PERCENTAGE("%", 1/100d),
		F("f", 1/2d/32768d),
		PC("pc", 250d);
		
		
		private String unit;
		private double twipsFactor;
		
		/**
		 * Create a sized unit
		 * @param unit
		 * @param twipsFactor
		 */
		Unit(String unit, double twipsFactor){
			this.unit = unit;
			this.twipsFactor = twipsFactor;
		}

		public double getTwipsFactor() {
			return this.twipsFactor;
		}

		public String getUnit() {
			return this.unit;
		}

		@Override
		public String toString() {
			return "Unit{" + name() + " twipsFactor="+twipsFactor+"}";
		}
	}

	/**
	 * Create a {@link UnitNumber} from a {@link Unit} without any specified unit.
	 * @param number
	 */
	public UnitNumber(double number) {
		this(number, Unit.NONE);
	}

	/**
	 * Create a {@link UnitNumber} from a {@link Unit}
	 * @param number
	 * @param unit
	 */
	public UnitNumber(double number, Unit unit) {
		this.number = number;
		this.unit = unit;
	}
	
	/**
	 * Create a {@link UnitNumber} from a {@link String}
	 * @param value
	 */
	public UnitNumber(String value) {
		this(value, 1);
	}

	/**
	 * Create a UnitNumber from a String
	 * @param value
	 * @param defaultFactor 
	 */
	@SuppressFBWarnings(value = "REDOS", justification = "TODO")
	public UnitNumber(String value, double defaultFactor) {
		if (value != null && !value.isEmpty()) {
			if (value.matches("[+-]?([0-9]+\\.)?[0-9]+")) {
				this.number = Double.parseDouble(value);
				for (Unit unit : Unit.values()) {
					// A factor equal to a unit's twips factor selects that unit instead of being
					// stored, so ("3", 20) becomes 3 POINTS, 60 twips. This check is exact, while
					// the empty-value check below uses a tolerance.
					if (unit.getTwipsFactor() == defaultFactor) {
						this.unit = unit;
						return;
					}
				}
				this.unit = Unit.NONE;
				this.defaultFactor = defaultFactor;
			} else if (value.contains(";")) {
				// Only the part before the first ';' is used.
				UnitNumber unitNumber = new UnitNumber(value.substring(0, value.indexOf(';')), defaultFactor); //TODO 2nd value should be used
				this.number = unitNumber.number;
				this.unit = unitNumber.unit;
				this.defaultFactor = unitNumber.defaultFactor;
			} else {
				value = value.toLowerCase();
				// The first unit in declaration order whose suffix matches wins. The number is
				// then parsed with factor 1, so defaultFactor has no effect here.
				for (Unit unit : Unit.values()) {
					if (value.endsWith(unit.getUnit())) {
						this.unit = unit;
						UnitNumber unitNumber = new UnitNumber(value.replace(unit.getUnit().toLowerCase(), ""));
						this.number = unitNumber.number;
						return;
					}
				}
				Util.LOGGER.error("Not supported unit. The value is " + value);
				this.number = 0;
				this.unit = Unit.NONE;
			}
		} else {
			// Null or empty input gives 0.
			this.number = 0;
			for (Unit unit : Unit.values()) {
				if (Math.abs(unit.getTwipsFactor() - defaultFactor) < 0.0000001) {
					this.unit = unit;
					return;
				}
			}
			this.unit = Unit.NONE;
		}
	}
	
	/**
	 * Get the value of this UnitNumber
	 * @return value
	 */
	public double getNumber() {
		return this.number;
	}

	/**
	 * Get the value of this UnitNumber in twips
	 * @return value
	 */
	public double getAsTwips() {
		return number*defaultFactor*this.unit.getTwipsFactor();
	}

	/**
	 * Get the value of this UnitNumber in points
	 * @return value
	 */
	public double getAsPoints() {
		return number*defaultFactor*this.unit.getTwipsFactor()/20.0;
	}

	/**
	 * Get the {@link Unit} type of this UnitNumber
	 * @return Unit
	 */
	public Unit getUnit() {
		return this.unit;
	}

	@Override
	public String toString() {
		return "UnitNumber{" +
				"number=" + number +
				", unit=" + unit +
				", defaultFactor=" + defaultFactor +
				'}';
	}
}
