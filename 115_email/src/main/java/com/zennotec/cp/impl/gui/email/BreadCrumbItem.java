/*
 * A breadcrumb tree node holding a name, a parent link, an optional child array and an optional
 * e-mail account. Children are set after construction, and setAccount makes the node take its name
 * from the account.
 */
package com.zennotec.cp.impl.gui.email;

import com.zennotec.cp.app.email.EMailAccount;
import com.zennotec.cp.sys.utils.TreeNode;

public class BreadCrumbItem implements TreeNode
{
   private String name;
   private TreeNode[] subItems;
   private BreadCrumbItem parent;
   private EMailAccount account;

   public BreadCrumbItem( String name, BreadCrumbItem parent )
   {
      this.name = name;
      this.parent = parent;
   }

   public String getName()
   {
      return name;
   }

   public TreeNode getParent()
   {
      return parent;
   }

   public boolean hasSubItems()
   {
      // A null array and an empty array both count as having no children, but getSubItems returns
      // whichever was stored.
      return ( subItems != null && subItems.length != 0 );
   }

   public TreeNode[] getSubItems()
   {
      return subItems;
   }

   public void setSubItems( TreeNode[] subItems )
   {
       this.subItems = subItems; 
   }
   
   public EMailAccount getAccount()
   {
       return account;
   }
   
   public void setAccount( EMailAccount ea )
   {
       // ea must not be null; the node's name is replaced by the account name.
       name = ea.account_name;
       account = ea;
   }
   
}
