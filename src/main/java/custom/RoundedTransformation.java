package custom;

import utils.CircleTransformation;

/**
 * Picasso transformation of the adapters' avatars: the same circle crop as CircleTransformation.
 */
public class RoundedTransformation extends CircleTransformation {

	@Override
	public String key() {
		return "rounded";
	}
}
