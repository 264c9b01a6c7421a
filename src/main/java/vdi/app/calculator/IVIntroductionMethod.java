/*
 * Two IV introduction choices: adding to a bag or replacing in a bag.
 */
package vdi.app.calculator;

public enum IVIntroductionMethod
{
    AddToBag,
    ReplaceInBag,
}
