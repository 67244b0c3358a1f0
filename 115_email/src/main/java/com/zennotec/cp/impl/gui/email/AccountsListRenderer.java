/*
 * Shows each e-mail account as a list cell: the element is cast to EMailAccount and drawn as a
 * FileNameComponent with the account name and one shared icon. The overrides fix the cell style as
 * shadowed, square-edged and not size3.
 */
package com.zennotec.cp.impl.gui.email;

import com.zennotec.cp.app.email.EMailAccount;
import com.zennotec.cp.app.gui.additional.FileNameComponent;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;

public class AccountsListRenderer extends KListRenderer 
{
    /**
     * Loaded once per renderer and reused by every cell it creates.
     */
    public final KMultipartImage ACCOUNT_ICON = KSkinManager.getImage( "08", "004" );
	
    public KScrollableComponent getCellComponent( KList list, Object element, int colIndex ) 
    {
	// Every list element must be an EMailAccount, or the cast throws ClassCastException.
	EMailAccount acc = (EMailAccount) element;
	return new FileNameComponent( acc.account_name, ACCOUNT_ICON, true, 100 );
    }

    @Override
    public boolean hasShadowEffect() 
    {
	return true;
    }
    
    @Override
    public boolean hasRoundedEdges()
    {
	return false;
    }  
    
    @Override
    public boolean hasSize3()
    {
	return false;
    } 
    
    // margin from the right border of a column
    //
    public int getInsetBetweenColumns()
    {
	return super.COLUMN_INSETS.left;
    }
}
