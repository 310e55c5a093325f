package unnamed;

import android.content.DialogInterface;

public final class ChoiceDialogListener implements DialogInterface.OnClickListener {
		
	private SettingsHost choices;
	
	/**
	 * Creates a new instance of this listener..
	 */
	public ChoiceDialogListener(final SettingsHost choices) {
		this.choices = choices;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		// check which option is selected and based on that
		// enable first or second option or none
		
		switch (which) {
			// Index 0 turns both options off and 1 or 2 turns on exactly one; any other index
			// changes nothing but still closes the dialog.
			case 0:
				choices.setSecondOption(false);
				choices.setFirstOption(false);
				break;
				
			case 1:
				choices.setSecondOption(false);
				choices.setFirstOption(true);
				break;
				
			case 2:
				// The option being cleared is set before the one being enabled, so both are never
				// on together.
				choices.setFirstOption(false);
				choices.setSecondOption(true);
				break;
		}
		
		// close dialog upon selection of any option
		
		dialog.dismiss();
	}

}
