package co.valvilio.core.util;

/**
 * States of a task, from creation to its end.
 */
public enum Status
{
    Initialize,
    Pending,
    Running,
    FinishedSuccessfully,
    FinishedWithError
}
