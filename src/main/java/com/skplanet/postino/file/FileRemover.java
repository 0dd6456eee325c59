/*
 * Removes files or Hive tables named by a pattern. The choice depends on the scheme of the
 * destination URI. validate() checks the required settings, remove() does the work, and both
 * resolve TODAY placeholders in dest first.
 */
package com.skplanet.postino.file;

import com.skplanet.postino.hive.TableQuery;

import java.net.URI;
import java.util.List;

public class FileRemover {
	private String dest;
	private String moreThan;
	private String name;
	private Boolean remove;
	// hive only
	private String nameFormat;
	
	public void validate() throws Exception {
		if (this.dest == null) {
			throw new Exception("dest is null");
		}
		if (this.name == null) {
			throw new Exception("name is null");
		} 
		// setRemove turns null into false. This check therefore fails only when setRemove was
		// never called.
		if (this.remove == null) {
			throw new Exception("remove is null");
		}
		
		// validation by dest
		URI destUri = new URI(new DateReplacer().replace(dest));
		// The rules below are checked against the resolved dest, because the scheme is read after
		// placeholder substitution.
		if (destUri.getScheme().equals("hive")) {
			// For hive, moreThan and nameFormat must be set together or both left unset. Setting
			// just one of them throws.
			if ((this.moreThan != null && this.nameFormat == null) || (this.moreThan == null && this.nameFormat != null)) {
				throw new Exception("moreThan & nameFormat must specified");
			}
		} else {
			if (this.nameFormat != null) {				
				throw new Exception("nameFormat not supported for files");
			}
		}
		
	}	

	public String getNameFormat() {
		return nameFormat;
	}

	public void setNameFormat(String nameFormat) {
		this.nameFormat = nameFormat;
	}

	public Boolean getRemove() {
		return remove;
	}

	public void setRemove(String remove) {
		if (remove == null) {
			this.remove = false;
		} else {
			this.remove = Boolean.parseBoolean(remove);
		}		
	}
	
	public String getDest() {
		return dest;
	}

	public void setDest(String dest) throws Exception {
		this.dest = dest;
	}

	public String getMoreThan() {
		return moreThan;
	}

	public void setMoreThan(String moreThan) {
		this.moreThan = moreThan;
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;		
	}

	public List<String> remove() throws Exception {
		DateReplacer replacer = new DateReplacer();
		// name is resolved here, but validate resolves only dest, so a malformed placeholder in
		// name shows up only at this point.
		String replacedName = replacer.replace(name);		
		String replacedDest = replacer.replace(dest);	
				
		URI destUri = new URI(replacedDest);
		List<String> removed;
		if (destUri.getScheme().equals("hive")) {
			// The remove flag, moreThan and nameFormat are passed through unchanged. The returned
			// list comes straight from the helper.
			removed = TableQuery.dropTables(destUri, moreThan, replacedName, nameFormat, remove);
		} else {
			removed = FileSystemHelper.remove(destUri, moreThan, replacedName, remove);
		}
		return removed;
	}
}
