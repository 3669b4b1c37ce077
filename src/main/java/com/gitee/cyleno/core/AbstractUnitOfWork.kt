package com.gitee.cyleno.core

/**
 * Collects the entities of one unit of work; commit writes them all.
 */
abstract class AbstractUnitOfWork {
    protected val saveList = mutableListOf<IEntity>()
    protected val newList = mutableListOf<IEntity>()
    protected val dirtyList = mutableListOf<IEntity>()
    protected val deleteList = mutableListOf<IEntity>()
    protected val purgeList = mutableListOf<IEntity>()

    // Stored when new, replaced when already stored; commit decides which.
    fun registerSave(entity: IEntity) = saveList.add(entity)
    fun registerNew(entity: IEntity) = newList.add(entity)
    fun registerDirty(entity: IEntity) = dirtyList.add(entity)
    fun registerDelete(entity: IEntity) = deleteList.add(entity)
    fun registerPurge(entity: IEntity) = purgeList.add(entity)

    abstract suspend fun commit()
    abstract suspend fun rollback()
}
