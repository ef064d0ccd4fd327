package co.valvilio.core.io;

/**
 * An object kept in an {@link IRestrictedFolder}.
 */
public interface IRestrictedFolderItem
{
}
