/*
 * Serializable holder for a recipe-list request that names a catalog and a sub-catalog as text.
 */
package com.cyveren.pad.net;

import java.io.Serializable;

public class GetRecipeListParam implements Serializable{
	private static final long serialVersionUID = -1488823330281438023L;
	public String catalogName;
	public String subCatalogName;

	public GetRecipeListParam(String cata, String subCata){
		catalogName = cata;
		subCatalogName = subCata;
	}
}
